// Stand-in for the anvil utility library: system wall clock in epoch milliseconds.
package lansaren.anvil.util.clock;

public final class SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

    private SystemEpochClock() {
    }

    @Override
    public long time() {
        return System.currentTimeMillis();
    }
}
