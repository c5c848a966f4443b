// Stand-in for the anvil utility library: logs errors thrown by worker threads.
package lansaren.anvil.util;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.function.Consumer;

public final class LoggingExceptionHandler implements Consumer<Throwable> {

    public static final LoggingExceptionHandler DEFAULT = new LoggingExceptionHandler();

    private static final Log LOG = LogFactory.getLog(LoggingExceptionHandler.class);

    private LoggingExceptionHandler() {
    }

    @Override
    public void accept(final Throwable error) {
        LOG.error("Worker error: %s").with(error);
    }
}
