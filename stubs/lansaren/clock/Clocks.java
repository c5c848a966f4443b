// Stand-in for the clock library: the clocks this JVM offers.
package lansaren.clock;

import lansaren.anvil.util.clock.SystemEpochNanoClock;

import java.util.Arrays;
import java.util.function.LongSupplier;

public final class Clocks {

    private Clocks() {
    }

    public static Iterable<Clock> all() {
        return Arrays.asList(
            clock("System.currentTimeMillis", 1_000_000, () -> System.currentTimeMillis() * 1_000_000),
            clock("System.nanoTime", 1, System::nanoTime),
            clock("Instant.now (epoch ns)", 1, SystemEpochNanoClock.INSTANCE::nanoTime));
    }

    private static Clock clock(final String name, final long resolution, final LongSupplier source) {
        return new Clock() {
            public long time() {
                return source.getAsLong();
            }

            public boolean available() {
                return true;
            }

            public long resolution() {
                return resolution;
            }

            public String toString() {
                return name;
            }
        };
    }
}
