// Stand-in for the gflog logging library: the root logger setting, its lowest level and its appenders.
package lansaren.gflog;

import lansaren.gflog.appender.Appender;

public final class Logger {

    private final LogLevel level;
    private final Appender[] appenders;

    public Logger(final LogLevel level, final Appender... appenders) {
        this.level = level;
        this.appenders = appenders;
    }

    LogLevel getLevel() {
        return level;
    }

    Appender[] getAppenders() {
        return appenders;
    }
}
