// Stand-in for the anvil utility library: a worker that stays active until deactivated.
package lansaren.anvil.util.concurrent;

public abstract class AbstractWorker implements Worker {

    protected volatile boolean active = true;

    @Override
    public boolean active() {
        return active;
    }

    @Override
    public void deactivate() {
        active = false;
    }
}
