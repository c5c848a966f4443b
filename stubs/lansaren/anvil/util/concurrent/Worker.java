// Stand-in for the anvil utility library: a unit of work polled by a WorkerRunner thread.
package lansaren.anvil.util.concurrent;

public interface Worker {

    default void onOpen() {
    }

    /** @return the amount of work done, 0 lets the runner idle */
    int doWork();

    default void onClose() {
    }

    boolean active();

    void deactivate();
}
