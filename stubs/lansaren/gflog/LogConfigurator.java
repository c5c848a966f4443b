// Stand-in for the gflog logging library: installs a configuration; every logger, made before or after, follows it.
package lansaren.gflog;

import lansaren.gflog.appender.Appender;
import lansaren.gflog.appender.ConsoleAppenderFactory;
import lansaren.gflog.layout.TemplateLayoutFactory;
import lansaren.gflog.service.LogService;
import lansaren.gflog.service.LogServiceFactory;

import java.util.function.LongSupplier;

public final class LogConfigurator {

    private static volatile Active active = defaults();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> active.service.close(), "log-flush"));
    }

    private LogConfigurator() {
    }

    public static synchronized void configure(final LogConfig config) {
        config.conclude();
        final Active old = active;
        active = new Active(config);
        old.service.close();
    }

    public static synchronized void unconfigure() {
        final Active old = active;
        active = defaults();
        old.service.close();
    }

    /**
     * One level, the lowest of all configured loggers, decides for every log here, whereas gflog
     * decides per log from the loggers that match its name.
     */
    static boolean isEnabled(final LogLevel level) {
        return level.compareTo(active.level) >= 0;
    }

    static void publish(final Log log, final LogLevel level, final String message) {
        final Active current = active;
        final long nanos = current.clock.getAsLong();
        final String thread = Thread.currentThread().getName();
        current.service.submit(() -> {
            for (Logger logger : current.config.getLoggers()) {
                if (level.compareTo(logger.getLevel()) >= 0) {
                    for (Appender appender : logger.getAppenders()) {
                        appender.append(level, log.getName(), thread, nanos, message);
                    }
                }
            }
        });
    }

    private static Active defaults() {
        final TemplateLayoutFactory layout = new TemplateLayoutFactory();
        layout.setTemplate("%d{yyyy-MM-dd HH:mm:ss.SSS} %p [%t] %m%n");
        final ConsoleAppenderFactory appender = new ConsoleAppenderFactory();
        appender.setLayout(layout.create());
        final LogConfig config = new LogConfig();
        config.addLogger(new Logger(LogLevel.INFO, appender.create()));
        config.conclude();
        return new Active(config);
    }

    private static final class Active {
        final LogConfig config;
        final LogService service;
        final LongSupplier clock;
        final LogLevel level;

        Active(final LogConfig config) {
            final LogServiceFactory factory = config.getService();
            final LongSupplier clock = factory.getClock();
            LogLevel lowest = LogLevel.FATAL;
            for (Logger logger : config.getLoggers()) {
                if (logger.getLevel().compareTo(lowest) < 0) {
                    lowest = logger.getLevel();
                }
            }
            this.config = config;
            this.service = factory.create();
            this.clock = (clock != null) ? clock : LogServiceFactory::systemNanos;
            this.level = lowest;
        }
    }
}
