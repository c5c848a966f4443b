// Stand-in for the anvil utility library: parks for a fixed period (Agrona SleepingIdleStrategy).
package lansaren.anvil.util.concurrent.strategy;

public class SleepingIdleStrategy extends AgronaIdleStrategy {

    public SleepingIdleStrategy(final long sleepPeriodNs) {
        super(new org.agrona.concurrent.SleepingIdleStrategy(sleepPeriodNs));
    }
}
