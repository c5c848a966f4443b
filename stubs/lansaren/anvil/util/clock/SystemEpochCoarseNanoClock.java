// Stand-in for the anvil utility library: cheap epoch time in nanoseconds with millisecond resolution.
package lansaren.anvil.util.clock;

public final class SystemEpochCoarseNanoClock {

    public static final SystemEpochCoarseNanoClock INSTANCE = new SystemEpochCoarseNanoClock();

    private SystemEpochCoarseNanoClock() {
    }

    public long nanoTime() {
        return System.currentTimeMillis() * 1_000_000L;
    }
}
