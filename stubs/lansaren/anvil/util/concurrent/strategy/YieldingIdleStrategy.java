// Stand-in for the anvil utility library: yields the thread (Agrona YieldingIdleStrategy).
package lansaren.anvil.util.concurrent.strategy;

public class YieldingIdleStrategy extends AgronaIdleStrategy {

    public YieldingIdleStrategy() {
        super(org.agrona.concurrent.YieldingIdleStrategy.INSTANCE);
    }
}
