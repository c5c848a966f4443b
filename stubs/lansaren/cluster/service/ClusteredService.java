// Stand-in for the cluster library: the replicated service that a cluster node runs on its service thread.
package lansaren.cluster.service;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.Buffer;

public interface ClusteredService extends Disposable {

    /** Applies one journaled message; recovering while the journal is replayed at start. */
    void onMessage(int messageType, Buffer buffer, int offset, int length, boolean recovering);

    /** Periodic work on the service thread; returns the work done. */
    int doWork();
}
