// Stand-in for the gflog logging library: routes java.util.logging records into the gflog loggers.
package lansaren.gflog.jul;

import lansaren.gflog.LogEntry;
import lansaren.gflog.LogFactory;
import lansaren.gflog.LogLevel;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class JulBridge {

    private JulBridge() {
    }

    public static void install() {
        final java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        final Handler handler = new Handler() {
            @Override
            public void publish(final LogRecord record) {
                final int value = record.getLevel().intValue();
                final LogLevel level = value >= Level.SEVERE.intValue() ? LogLevel.ERROR :
                        value >= Level.WARNING.intValue() ? LogLevel.WARN :
                        value >= Level.INFO.intValue() ? LogLevel.INFO :
                        value >= Level.FINE.intValue() ? LogLevel.DEBUG : LogLevel.TRACE;
                final String name = (record.getLoggerName() == null) ? "jul" : record.getLoggerName();
                final LogEntry entry = LogFactory.getLog(name).log(level).append(getFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    entry.append(' ').append(record.getThrown());
                }
                entry.commit();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        root.addHandler(handler);
    }
}
