// Stand-in for the gflog logging library: a destination of log lines.
package lansaren.gflog.appender;

import lansaren.gflog.LogLevel;

public interface Appender {

    void append(LogLevel level, String logName, String thread, long nanos, CharSequence message);
}
