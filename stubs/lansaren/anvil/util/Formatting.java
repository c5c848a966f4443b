// Stand-in for the anvil utility library: value checks used when formatting.
package lansaren.anvil.util;

public final class Formatting {

    /** 0001-01-01T00:00:00Z and 9999-12-31T23:59:59.999Z */
    private static final long MIN_TIMESTAMP = -62135596800000L;
    private static final long MAX_TIMESTAMP = 253402300799999L;

    private Formatting() {
    }

    public static void verifyTimestamp(final long timestamp) {
        if (timestamp < MIN_TIMESTAMP || timestamp > MAX_TIMESTAMP)
            throw new IllegalArgumentException("Invalid timestamp: " + timestamp);
    }
}
