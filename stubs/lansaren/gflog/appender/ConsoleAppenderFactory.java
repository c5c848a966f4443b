// Stand-in for the gflog logging library: makes an appender that prints laid-out lines to stdout.
package lansaren.gflog.appender;

import lansaren.gflog.layout.Layout;

public final class ConsoleAppenderFactory {

    private Layout layout;

    public void setLayout(final Layout layout) {
        this.layout = layout;
    }

    public Appender create() {
        final Layout lines = layout;
        return (level, logName, thread, nanos, message) -> System.out.print(lines.format(level, logName, thread, nanos, message));
    }
}
