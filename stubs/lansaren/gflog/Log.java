// Stand-in for the gflog logging library: a named logger; its entries are checked against the configuration current at call time.
package lansaren.gflog;

public final class Log {

    private final String name;

    Log(final String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public LogEntry log(final LogLevel level) {
        return entry(level, null);
    }

    public LogEntry info() {
        return entry(LogLevel.INFO, null);
    }

    public LogEntry error() {
        return entry(LogLevel.ERROR, null);
    }

    public LogEntry trace(final String template) {
        return entry(LogLevel.TRACE, template);
    }

    public LogEntry debug(final String template) {
        return entry(LogLevel.DEBUG, template);
    }

    public LogEntry info(final String template) {
        return entry(LogLevel.INFO, template);
    }

    public LogEntry warn(final String template) {
        return entry(LogLevel.WARN, template);
    }

    public LogEntry error(final String template) {
        return entry(LogLevel.ERROR, template);
    }

    public LogEntry fatal(final String template) {
        return entry(LogLevel.FATAL, template);
    }

    private LogEntry entry(final LogLevel level, final String template) {
        if (!LogConfigurator.isEnabled(level)) {
            return LogEntry.DISABLED;
        }
        return new LogEntry(this, level, template);
    }
}
