// Stand-in for the anvil utility library: spins on the CPU (Agrona BusySpinIdleStrategy).
package lansaren.anvil.util.concurrent.strategy;

public class BusySpinIdleStrategy extends AgronaIdleStrategy {

    public BusySpinIdleStrategy() {
        super(org.agrona.concurrent.BusySpinIdleStrategy.INSTANCE);
    }
}
