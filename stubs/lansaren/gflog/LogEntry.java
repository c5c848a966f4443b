// Stand-in for the gflog logging library: one log line being built; a template entry commits when its last %s is filled.
package lansaren.gflog;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;

public class LogEntry {

    static final LogEntry DISABLED = new LogEntry(null, null, null);

    private final StringBuilder text = new StringBuilder();
    private final Log log;
    private final LogLevel level;
    private final String template;
    private int position;
    private boolean committed;

    LogEntry(final Log log, final LogLevel level, final String template) {
        this.log = log;
        this.level = level;
        this.template = template;
        this.committed = (level == null);
        if (template != null && template.indexOf("%s") < 0) {
            text.append(template);
            commit();
        }
    }

    public LogEntry with(final Object value) {
        return fill(format(value));
    }

    public LogEntry with(final long value) {
        return fill(committed ? null : Long.toString(value));
    }

    public LogEntry with(final int value) {
        return fill(committed ? null : Integer.toString(value));
    }

    public LogEntry with(final double value) {
        return fill(committed ? null : Double.toString(value));
    }

    public LogEntry withDecimal64(final long value) {
        return fill(committed ? null : Decimal64Utils.toString(value));
    }

    public LogEntry withAlphanumeric(final long value) {
        return fill(committed ? null : String.valueOf(AlphanumericCodec.decode(value)));
    }

    public LogEntry withTimestamp(final long value) {
        return fill(committed ? null : formatTimestamp(value));
    }

    public LogEntry append(final Object value) {
        return add(format(value));
    }

    public LogEntry append(final long value) {
        return add(committed ? null : Long.toString(value));
    }

    public LogEntry append(final int value) {
        return add(committed ? null : Integer.toString(value));
    }

    public LogEntry append(final char value) {
        return add(committed ? null : String.valueOf(value));
    }

    public LogEntry appendDecimal64(final long value) {
        return add(committed ? null : Decimal64Utils.toString(value));
    }

    public void appendLast(final Object value) {
        append(value).commit();
    }

    public void commit() {
        if (!committed) {
            committed = true;
            LogConfigurator.publish(log, level, text.toString());
        }
    }

    private LogEntry add(final CharSequence value) {
        if (!committed) {
            text.append(value);
        }
        return this;
    }

    private LogEntry fill(final CharSequence value) {
        if (committed || template == null) {
            return add(value);
        }
        final int index = template.indexOf("%s", position);
        text.append(template, position, index).append(value);
        position = index + 2;
        if (template.indexOf("%s", position) < 0) {
            text.append(template, position, template.length());
            commit();
        }
        return this;
    }

    private String format(final Object value) {
        if (committed) {
            return null;
        }
        if (value instanceof Throwable) {
            final StringWriter out = new StringWriter();
            ((Throwable) value).printStackTrace(new PrintWriter(out));
            return out.toString().trim();
        }
        return String.valueOf(value);
    }

    private static String formatTimestamp(final long value) {
        return (value == Long.MIN_VALUE) ? "null" : Instant.ofEpochMilli(value).toString();
    }
}
