// Stand-in for the gflog logging library: log levels, lowest first.
package lansaren.gflog;

public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
