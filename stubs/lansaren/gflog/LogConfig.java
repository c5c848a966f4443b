// Stand-in for the gflog logging library: a logging configuration (service, appenders, loggers).
package lansaren.gflog;

import lansaren.gflog.appender.Appender;
import lansaren.gflog.service.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

public final class LogConfig {

    private final List<Appender> appenders = new ArrayList<>();
    private final List<Logger> loggers = new ArrayList<>();
    private LogServiceFactory service;

    public LogServiceFactory getService() {
        return service;
    }

    public void setService(final LogServiceFactory service) {
        this.service = service;
    }

    public void addAppender(final Appender appender) {
        appenders.add(appender);
    }

    public void addLogger(final Logger logger) {
        loggers.add(logger);
    }

    List<Logger> getLoggers() {
        return loggers;
    }

    /** Fills in what is missing: a synchronous service, and a root logger at INFO over every appender. */
    public void conclude() {
        if (service == null) {
            service = new LogServiceFactory();
        }
        if (loggers.isEmpty()) {
            loggers.add(new Logger(LogLevel.INFO, appenders.toArray(new Appender[0])));
        }
    }
}
