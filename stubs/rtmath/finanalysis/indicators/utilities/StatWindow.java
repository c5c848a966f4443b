// Stand-in for the analytics library: sum and count of the values put within the last period.
package rtmath.finanalysis.indicators.utilities;

import java.util.ArrayDeque;

public class StatWindow {

    private final long periodMs;
    private final ArrayDeque<Long> times = new ArrayDeque<>();
    private final ArrayDeque<Double> values = new ArrayDeque<>();
    private double sum;

    public StatWindow(final long periodMs) {
        this.periodMs = periodMs;
    }

    /** Adds a value at the given time and drops the values older than time - period. */
    public void put(final double value, final long timeMs) {
        times.addLast(timeMs);
        values.addLast(value);
        sum += value;
        while (times.peekFirst() <= timeMs - periodMs) {
            times.pollFirst();
            sum -= values.pollFirst();
        }
    }

    public double sum() {
        return sum;
    }

    public int count() {
        return values.size();
    }
}
