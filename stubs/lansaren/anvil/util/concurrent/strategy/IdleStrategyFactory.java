// Stand-in for the anvil utility library: config bean that makes an idle strategy by type.
package lansaren.anvil.util.concurrent.strategy;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;

import java.util.concurrent.TimeUnit;

public class IdleStrategyFactory implements Factory<IdleStrategy> {

    public enum Type { NO_OP, BUSY_SPIN, YIELDING, SLEEPING, BACKOFF }

    @Optional
    private Type type = Type.BACKOFF;
    @Optional
    private long spins = 100;
    @Optional
    private long yields = 10;
    @Optional
    @Duration(timeUnit = TimeUnit.NANOSECONDS)
    private long minPark = 1_000;
    @Optional
    @Duration(timeUnit = TimeUnit.NANOSECONDS)
    private long maxPark = 1_000_000;

    public void setType(final Type type) {
        this.type = type;
    }

    public void setSpins(final long spins) {
        this.spins = spins;
    }

    public void setYields(final long yields) {
        this.yields = yields;
    }

    public void setMinPark(final long minPark) {
        this.minPark = minPark;
    }

    public void setMaxPark(final long maxPark) {
        this.maxPark = maxPark;
    }

    @Override
    public IdleStrategy create() {
        switch (type) {
            case NO_OP:
                return NoOpIdleStrategy.INSTANCE;
            case BUSY_SPIN:
                return new BusySpinIdleStrategy();
            case YIELDING:
                return new YieldingIdleStrategy();
            case SLEEPING:
                return new SleepingIdleStrategy(maxPark);
            default:
                return new BackoffIdleStrategy(spins, yields, minPark, maxPark);
        }
    }
}
