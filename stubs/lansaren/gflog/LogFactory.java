// Stand-in for the gflog logging library: hands out named loggers.
package lansaren.gflog;

import java.util.concurrent.ConcurrentHashMap;

public final class LogFactory {

    private static final ConcurrentHashMap<String, Log> LOGS = new ConcurrentHashMap<>();

    private LogFactory() {
    }

    public static Log getLog(final Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(final String name) {
        return LOGS.computeIfAbsent(name, Log::new);
    }
}
