// Stand-in for the anvil utility library: precise epoch time in nanoseconds.
package lansaren.anvil.util.clock;

import java.time.Instant;

public final class SystemEpochNanoClock {

    public static final SystemEpochNanoClock INSTANCE = new SystemEpochNanoClock();

    private SystemEpochNanoClock() {
    }

    public long nanoTime() {
        final Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }
}
