// Stand-in for the gflog logging library: settings of the log service (its clock in epoch nanoseconds).
package lansaren.gflog.service;

import java.time.Instant;
import java.util.function.LongSupplier;

public class LogServiceFactory {

    private LongSupplier clock;

    public LongSupplier getClock() {
        return clock;
    }

    public void setClock(final LongSupplier clock) {
        this.clock = clock;
    }

    public LogService create() {
        return new LogService();
    }

    public static long systemNanos() {
        final Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }
}
