// Stand-in for the anvil utility library: delay growing by a fixed step from an initial value up to a maximum (ms).
package lansaren.anvil.util.delay;

public class LinearDelay implements Delay {

    private final long initial;
    private final long max;
    private final long step;
    private long delay;

    public LinearDelay(final long initial, final long max, final long step) {
        this.initial = initial;
        this.max = max;
        this.step = step;
        this.delay = initial;
    }

    @Override
    public long get() {
        return delay;
    }

    @Override
    public void increase() {
        delay = Math.min(max, delay + step);
    }

    @Override
    public void reset() {
        delay = initial;
    }
}
