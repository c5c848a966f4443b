// Stand-in for the anvil utility library: set by SIGINT/SIGTERM through Agrona's ShutdownSignalBarrier.
package lansaren.anvil.util;

import org.agrona.concurrent.ShutdownSignalBarrier;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ShutdownSignal {

    private final CountDownLatch latch = new CountDownLatch(1);

    public ShutdownSignal() {
        final ShutdownSignalBarrier barrier = new ShutdownSignalBarrier();
        final Thread waiter = new Thread(() -> {
            barrier.await();
            latch.countDown();
        }, "shutdown-signal");
        waiter.setDaemon(true);
        waiter.start();
    }

    public boolean isSignaled() {
        return latch.getCount() == 0;
    }

    public void await() {
        try {
            latch.await();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** @return true if signalled within the timeout */
    public boolean await(final long timeout, final TimeUnit unit) {
        try {
            return latch.await(timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return isSignaled();
        }
    }
}
