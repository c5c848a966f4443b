// Stand-in for the anvil utility library: spins, then yields, then parks with a growing period (Agrona BackoffIdleStrategy).
package lansaren.anvil.util.concurrent.strategy;

public class BackoffIdleStrategy extends AgronaIdleStrategy {

    public BackoffIdleStrategy() {
        super(new org.agrona.concurrent.BackoffIdleStrategy());
    }

    public BackoffIdleStrategy(final long maxSpins, final long maxYields, final long minParkPeriodNs, final long maxParkPeriodNs) {
        super(new org.agrona.concurrent.BackoffIdleStrategy(maxSpins, maxYields, minParkPeriodNs, maxParkPeriodNs));
    }
}
