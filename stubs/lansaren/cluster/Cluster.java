// Stand-in for the cluster library: a single cluster node that journals each request, applies it to its service and becomes LEADER once the coordinator elects it.
package lansaren.cluster;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.service.proxy.journaled.JournaledServiceProxy;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.replicator.transport.aeron.AeronTransport;
import lansaren.cluster.service.ClusteredService;
import lansaren.ember.message.EmberEncoder;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Its status goes to the service as a journaled NodeStatusEvent. Times are in milliseconds. */
public class Cluster implements Disposable {

    private static final Log LOG = LogFactory.getLog(Cluster.class);

    private final Context context;
    private final JournaledServiceProxy node;
    private final WorkerRunner coordinator;
    private volatile NodeStatus status = NodeStatus.BOOTSTRAP;

    public Cluster(Context context) {
        this.context = context;
        this.node = new JournaledServiceProxy(context.journal, context.selector, context.service, context.serviceThreadFactory,
            context.serviceIdleStrategy, context.swapperThreadFactory, context.swapperIdleStrategy, null, null, null);
        this.coordinator = new WorkerRunner(context.coordinatorThreadFactory, new AbstractWorker() {
            private long next;

            @Override
            public int doWork() {
                final long now = System.currentTimeMillis();
                if (now < next)
                    return 0;
                coordinate();
                next = now + (status == NodeStatus.LEADER ? context.heartbeatInterval : context.connectInterval);
                return 1;
            }
        }, context.coordinatorIdleStrategy);
    }

    private void coordinate() {
        final CoordinatorClient client = context.coordinatorClient;
        if (status == NodeStatus.LEADER) {
            client.heartbeat(context.groupId, context.nodeId);
            return;
        }
        final long leader = client.elect(context.groupId, context.nodeId, context.livenessTimeout);
        final NodeStatus next = (leader == context.nodeId) ? NodeStatus.LEADER : NodeStatus.FOLLOWER;
        if (next != status) {
            status = next;
            LOG.info("Cluster %s node %s is %s (transport %s)").with(AlphanumericCodec.decode(context.groupId))
                .with(AlphanumericCodec.decode(context.nodeId)).with(next).with(context.transport);
            publish(next);
        }
    }

    @SuppressWarnings("unchecked")
    private void publish(NodeStatus nodeStatus) {
        final MutableNodeStatusEvent event = new MutableNodeStatusEvent();
        event.setNodeStatus(nodeStatus);
        final MonoEncoder<Object> encoder = (MonoEncoder<Object>) EmberEncoder.INSTANCE.getEncoder(event);
        final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(64);
        final int length = encoder.encode(event, buffer, 0);
        while (!node.offer(encoder.getMessageType(), buffer, 0, length))
            Thread.yield();
    }

    /** Starts the node and waits up to the startup timeout for the coordinator to elect it. */
    @Override
    public void open() {
        node.open();
        coordinator.open();
        final long deadline = System.currentTimeMillis() + context.startupTimeout;
        while (status == NodeStatus.BOOTSTRAP && System.currentTimeMillis() < deadline)
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        if (status == NodeStatus.BOOTSTRAP)
            throw new IllegalStateException("Cluster node was not elected within " + context.startupTimeout + " ms");
    }

    public boolean offer(int messageType, Buffer buffer, int offset, int length) {
        return node.offer(messageType, buffer, offset, length);
    }

    public void signalToClose() {
        node.signalToClose();
    }

    public boolean awaitClose(long timeout, TimeUnit unit) {
        return node.awaitClose(timeout, unit);
    }

    @Override
    public void close() {
        coordinator.close();
        node.close();
    }

    public static final class Context {
        private final long groupId;
        private final long nodeId;
        private JournalImage journal;
        private JournalSnapshotSelector selector;
        private AeronTransport transport;
        private long startupTimeout = 30_000;
        private long livenessTimeout = 10_000;
        private long connectInterval = 1_000;
        private long heartbeatInterval = 1_000;
        private ClusteredService service;
        private ThreadFactory serviceThreadFactory;
        private IdleStrategy serviceIdleStrategy;
        private ThreadFactory swapperThreadFactory;
        private IdleStrategy swapperIdleStrategy;
        private ThreadFactory coordinatorThreadFactory;
        private IdleStrategy coordinatorIdleStrategy;
        private CoordinatorClient coordinatorClient;

        public Context(long groupId, long nodeId) {
            this.groupId = groupId;
            this.nodeId = nodeId;
        }

        public void setJournal(JournalImage journal) {
            this.journal = journal;
        }

        public void setSelector(JournalSnapshotSelector selector) {
            this.selector = selector;
        }

        public void setTransport(AeronTransport transport) {
            this.transport = transport;
        }

        public void setStartupTimeout(long startupTimeout) {
            this.startupTimeout = startupTimeout;
        }

        public void setLivenessTimeout(long livenessTimeout) {
            this.livenessTimeout = livenessTimeout;
        }

        public void setConnectInterval(long connectInterval) {
            this.connectInterval = connectInterval;
        }

        public void setHeartbeatInterval(long heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
        }

        public void setService(ClusteredService service) {
            this.service = service;
        }

        public void setServiceThreadFactory(ThreadFactory serviceThreadFactory) {
            this.serviceThreadFactory = serviceThreadFactory;
        }

        public void setServiceIdleStrategy(IdleStrategy serviceIdleStrategy) {
            this.serviceIdleStrategy = serviceIdleStrategy;
        }

        /** Ignored: no replicator thread runs, replication between machines is not rebuilt. */
        public void setReplicatorThreadFactory(ThreadFactory replicatorThreadFactory) {
        }

        /** Ignored: no replicator thread runs. */
        public void setReplicatorIdleStrategy(IdleStrategy replicatorIdleStrategy) {
        }

        public void setSwapperThreadFactory(ThreadFactory swapperThreadFactory) {
            this.swapperThreadFactory = swapperThreadFactory;
        }

        public void setSwapperIdleStrategy(IdleStrategy swapperIdleStrategy) {
            this.swapperIdleStrategy = swapperIdleStrategy;
        }

        public void setCoordinatorThreadFactory(ThreadFactory coordinatorThreadFactory) {
            this.coordinatorThreadFactory = coordinatorThreadFactory;
        }

        public void setCoordinatorIdleStrategy(IdleStrategy coordinatorIdleStrategy) {
            this.coordinatorIdleStrategy = coordinatorIdleStrategy;
        }

        public void setCoordinatorClient(CoordinatorClient coordinatorClient) {
            this.coordinatorClient = coordinatorClient;
        }
    }
}
