// Stand-in for the anvil utility library: clock that stands still until it is set (simulations, backtests).
package lansaren.anvil.util.clock;

public class HaltedEpochClock implements EpochClock {

    private long time;

    @Override
    public long time() {
        return time;
    }

    public void time(final long time) {
        this.time = time;
    }
}
