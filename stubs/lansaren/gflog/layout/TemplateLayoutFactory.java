// Stand-in for the gflog logging library: a layout from a template with %d{date pattern} (UTC), %p, %t, %c, %m, %n, %%.
package lansaren.gflog.layout;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class TemplateLayoutFactory {

    private String template = "%d{yyyy-MM-dd HH:mm:ss.SSS} %p [%t] %m%n";

    public void setTemplate(final String template) {
        this.template = template;
    }

    public Layout create() {
        final String pattern = template;
        final int start = pattern.indexOf("%d{");
        final DateTimeFormatter dates = DateTimeFormatter.ofPattern((start < 0) ? "yyyy-MM-dd HH:mm:ss.SSS" :
                pattern.substring(start + 3, pattern.indexOf('}', start))).withZone(ZoneOffset.UTC);
        return (level, logName, thread, nanos, message) -> {
            final StringBuilder out = new StringBuilder(64 + message.length());
            for (int i = 0; i < pattern.length(); i++) {
                final char c = pattern.charAt(i);
                if (c != '%' || i + 1 == pattern.length()) {
                    out.append(c);
                    continue;
                }
                final char k = pattern.charAt(++i);
                if (k == 'd') {
                    out.append(dates.format(Instant.ofEpochSecond(0, nanos)));
                    if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '{') {
                        i = pattern.indexOf('}', i);
                    }
                } else if (k == 'p') {
                    out.append(level);
                } else if (k == 't') {
                    out.append(thread);
                } else if (k == 'c') {
                    out.append(logName);
                } else if (k == 'm') {
                    out.append(message);
                } else if (k == 'n') {
                    out.append(System.lineSeparator());
                } else {
                    out.append(k);
                }
            }
            return out.toString();
        };
    }
}
