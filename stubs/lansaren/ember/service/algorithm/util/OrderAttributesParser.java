// Stand-in for the server's algorithm helpers: parsing of order attribute values.
package lansaren.ember.service.algorithm.util;

public final class OrderAttributesParser {
    private OrderAttributesParser() {
    }

    /** "HH:mm[:ss[.SSS]]" as milliseconds from midnight, e.g. "13:30:05" is 48605000. */
    public static long parseDuration(String text) {
        String[] parts = text.trim().split(":");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Expected HH:mm[:ss[.SSS]]: " + text);
        }
        double seconds = parts.length == 3 ? Double.parseDouble(parts[2]) : 0;
        return Long.parseLong(parts[0]) * 3_600_000L + Long.parseLong(parts[1]) * 60_000L + Math.round(seconds * 1000);
    }
}
