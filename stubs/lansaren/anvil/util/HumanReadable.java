// Stand-in for the anvil utility library: human-readable sizes, durations and times.
package lansaren.anvil.util;

import java.time.Instant;

public final class HumanReadable {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private HumanReadable() {
    }

    /** @return bytes as e.g. "512 B", "1.5 MB" */
    public static String memory(final long bytes) {
        if (bytes < 1024 && bytes > -1024)
            return bytes + " B";

        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, UNITS[unit]);
    }

    /** @return milliseconds as e.g. "1d 2h 3m 4.005s" */
    public static String duration(final long ms) {
        final StringBuilder builder = new StringBuilder();
        long rest = Math.abs(ms);
        if (ms < 0)
            builder.append('-');
        if (rest >= 86_400_000L) {
            builder.append(rest / 86_400_000L).append("d ");
            rest %= 86_400_000L;
        }
        if (rest >= 3_600_000L || builder.length() > 1) {
            builder.append(rest / 3_600_000L).append("h ");
            rest %= 3_600_000L;
        }
        if (rest >= 60_000L || builder.length() > 1) {
            builder.append(rest / 60_000L).append("m ");
            rest %= 60_000L;
        }
        return builder.append(String.format("%d.%03ds", rest / 1000, rest % 1000)).toString();
    }

    /** @return epoch milliseconds as ISO-8601 UTC */
    public static String time(final long ms) {
        return Instant.ofEpochMilli(ms).toString();
    }
}
