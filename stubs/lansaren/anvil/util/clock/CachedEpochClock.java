// Stand-in for the anvil utility library: clock whose time is set by its owner with update() and read cheaply by others.
package lansaren.anvil.util.clock;

public class CachedEpochClock implements EpochClock {

    private volatile long time;

    @Override
    public long time() {
        return time;
    }

    public void update(final long time) {
        this.time = time;
    }
}
