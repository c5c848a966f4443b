// Stand-in for the anvil utility library: progress rate and remaining-time estimate.
package lansaren.anvil.util;

public final class Eta {

    private final long startTime;
    private final long startPosition;
    private long lastTime;
    private long lastPosition;
    private long now;
    private long position;
    private long end;

    public Eta(final long startTime) {
        this(startTime, 0);
    }

    public Eta(final long startTime, final long startPosition) {
        this.startTime = this.lastTime = this.now = startTime;
        this.startPosition = this.lastPosition = this.position = startPosition;
    }

    public long startTime() {
        return startTime;
    }

    /** @param now time in ms, @param position units done so far, @param end units in total */
    public void update(final long now, final long position, final long end) {
        this.lastTime = this.now;
        this.lastPosition = this.position;
        this.now = now;
        this.position = position;
        this.end = end;
    }

    /** @return ms since start */
    public long duration() {
        return now - startTime;
    }

    /** @return units per second since start */
    public double rate() {
        return perSecond(position - startPosition, now - startTime);
    }

    /** @return units per second since the previous update */
    public double lastRate() {
        return perSecond(position - lastPosition, now - lastTime);
    }

    /** @return estimated ms to reach the end at the average rate */
    public double remainingTime() {
        final double rate = rate();
        return rate > 0 ? (end - position) * 1000.0 / rate : 0;
    }

    private static double perSecond(final long units, final long ms) {
        return ms > 0 ? units * 1000.0 / ms : 0;
    }
}
