// Stand-in for the order service framework: the engine's inbound path through a cluster node.
package lansaren.ember.service.proxy;

import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.cluster.Cluster;

import java.util.concurrent.TimeUnit;

public final class ClusteredServiceProxy implements ServiceProxy {

    private final Cluster cluster;

    public ClusteredServiceProxy(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public boolean offer(int messageType, Buffer buffer, int offset, int length) {
        return cluster.offer(messageType, buffer, offset, length);
    }

    @Override
    public void open() {
        cluster.open();
    }

    @Override
    public void signalToClose() {
        cluster.signalToClose();
    }

    @Override
    public boolean awaitClose(long timeout, TimeUnit unit) {
        return cluster.awaitClose(timeout, unit);
    }

    @Override
    public void close() {
        cluster.close();
    }
}
