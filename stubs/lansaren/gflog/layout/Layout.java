// Stand-in for the gflog logging library: turns one entry into text.
package lansaren.gflog.layout;

import lansaren.gflog.LogLevel;

public interface Layout {

    String format(LogLevel level, String logName, String thread, long nanos, CharSequence message);
}
