// Stand-in for the anvil service framework: the inbound path of encoded messages into a service thread.
package lansaren.anvil.service.proxy;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.Buffer;

import java.util.concurrent.TimeUnit;

public interface ServiceProxy extends Disposable {

    /** Passes one encoded message to the service; false when it cannot be taken now. Safe from any thread. */
    boolean offer(int messageType, Buffer buffer, int offset, int length);

    /** Asks the service to stop taking requests and finish its work. */
    void signalToClose();

    /** Waits until the service has finished its work after signalToClose(); false on timeout. */
    boolean awaitClose(long timeout, TimeUnit unit);
}
