// Stand-in for the anvil utility library: idle strategy handing on to an Agrona idle strategy.
package lansaren.anvil.util.concurrent.strategy;

abstract class AgronaIdleStrategy implements IdleStrategy {

    private final org.agrona.concurrent.IdleStrategy delegate;

    AgronaIdleStrategy(final org.agrona.concurrent.IdleStrategy delegate) {
        this.delegate = delegate;
    }

    @Override
    public void idle(final int workCount) {
        delegate.idle(workCount);
    }

    @Override
    public void idle() {
        delegate.idle();
    }

    @Override
    public void reset() {
        delegate.reset();
    }
}
