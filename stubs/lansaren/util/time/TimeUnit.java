// Stand-in for the util library: calendar units with their sizes.
package lansaren.util.time;

public enum TimeUnit {
    MILLISECOND(1), SECOND(1000), MINUTE(60_000), HOUR(3_600_000), DAY(86_400_000), WEEK(7 * 86_400_000L);

    private final long sizeInMilliseconds;

    TimeUnit(final long sizeInMilliseconds) {
        this.sizeInMilliseconds = sizeInMilliseconds;
    }

    public long getSizeInMilliseconds() {
        return sizeInMilliseconds;
    }
}
