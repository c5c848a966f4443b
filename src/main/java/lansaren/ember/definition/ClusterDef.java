/*
 * Builds a cluster node from its configuration: group and node names, Aeron input and output
 * channels and streams, and optional timings. create validates and encodes the two names and
 * obtains an Aeron transport. It then copies the timings and the caller-supplied journal,
 * selector, service, coordinator client, thread factories and idle strategies into a
 * Cluster.Context and constructs the Cluster from it. Transport creation retries while a channel
 * host is unknown, so create can block.
 */
package lansaren.ember.definition;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.cluster.Cluster;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.replicator.transport.aeron.AeronTransport;
import lansaren.cluster.service.ClusteredService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import io.aeron.Aeron;
import io.aeron.exceptions.RegistrationException;

import java.net.UnknownHostException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.jetbrains.annotations.NotNull;

public class ClusterDef {

    private static final Log LOG = LogFactory.getLog(ClusterDef.class);

    /**
     * Group and node must be set before create, which upper-cases each one before validating it.
     */
    private String group;
    private String node;

    /**
     * Both channel and stream pairs are passed unchanged to AeronTransport.
     */
    private String inputChannel;
    private int inputStream;

    private String outputChannel;
    private int outputStream;

    /**
     * These four timings are optional: zero leaves the Cluster.Context value, and any positive
     * value replaces it.
     */
    @Optional
    @Duration
    private long startupTimeout;

    @Optional
    @Duration
    private long livenessTimeout;

    @Optional
    @Duration
    private long connectInterval;

    @Optional
    @Duration
    private long heartbeatInterval;


    public ClusterDef() {
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getInputChannel() {
        return inputChannel;
    }

    public void setInputChannel(String inputChannel) {
        this.inputChannel = inputChannel;
    }

    public int getInputStream() {
        return inputStream;
    }

    public void setInputStream(int inputStream) {
        this.inputStream = inputStream;
    }

    public String getOutputChannel() {
        return outputChannel;
    }

    public void setOutputChannel(String outputChannel) {
        this.outputChannel = outputChannel;
    }

    public int getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(int outputStream) {
        this.outputStream = outputStream;
    }

    public long getStartupTimeout() {
        return startupTimeout;
    }

    public void setStartupTimeout(long startupTimeout) {
        this.startupTimeout = startupTimeout;
    }

    public long getLivenessTimeout() {
        return livenessTimeout;
    }

    public void setLivenessTimeout(long livenessTimeout) {
        this.livenessTimeout = livenessTimeout;
    }

    public long getConnectInterval() {
        return connectInterval;
    }

    public void setConnectInterval(long connectInterval) {
        this.connectInterval = connectInterval;
    }

    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public Cluster create(
            CoordinatorClient clusterCoordinator,
            JournalImage journal,
            JournalSnapshotSelector selector,
            Aeron aeron,
            ClusteredService service,
            ThreadFactory serviceThreadFactory,
            IdleStrategy serviceIdleStrategy,
            ThreadFactory replicatorThreadFactory,
            IdleStrategy replicatorIdleStrategy,
            ThreadFactory swapperThreadFactory,
            IdleStrategy swapperIdleStrategy,
            ThreadFactory coordinatorThreadFactory,
            IdleStrategy coordinatorIdleStrategy
    ) {

        // Upper-casing first means "ny1" and "NY1" give the same encoded name; the check then
        // rejects names that are empty or not valid for AlphanumericCodec.
        String group = this.group.toUpperCase();
        if (!AlphanumericCodec.isValidAndNotEmpty(group)) {
            throw new IllegalArgumentException(
                    "Cluster group name should be compatible with ALPHANUMERIC(10) data type: \"" +
                            group + '"');
        }

        // The node name gets the same upper-casing and check as the group name, with its own error
        // message.
        String node = this.node.toUpperCase();
        if (!AlphanumericCodec.isValidAndNotEmpty(node)) {
            throw new IllegalArgumentException("Cluster node name should be compatible with ALPHANUMERIC(10) data type: " +
                    '"' + node + '"');
        }

        // The context is keyed by the encoded group and node values, not by the strings.
        Cluster.Context context = new Cluster.Context(AlphanumericCodec.encode(group), AlphanumericCodec.encode(node));
        context.setJournal(journal);
        context.setSelector(selector);
        // May block, because createAeronTransport loops until the transport is registered.
        context.setTransport(createAeronTransport(aeron));

        // Each timing is applied only when positive; for example, livenessTimeout = 0 keeps the
        // context's own liveness timeout.
        if (startupTimeout > 0) {
            context.setStartupTimeout(startupTimeout);
        }
        if (livenessTimeout > 0) {
            context.setLivenessTimeout(livenessTimeout);
        }
        if (connectInterval > 0) {
            context.setConnectInterval(connectInterval);
        }
        if (heartbeatInterval > 0) {
            context.setHeartbeatInterval(heartbeatInterval);
        }

        // Thread factories and idle strategies are paired by role: service, replicator, swapper
        // and coordinator.
        context.setService(service);
        context.setServiceThreadFactory(serviceThreadFactory);
        context.setServiceIdleStrategy(serviceIdleStrategy);
        context.setReplicatorThreadFactory(replicatorThreadFactory);
        context.setReplicatorIdleStrategy(replicatorIdleStrategy);
        context.setSwapperThreadFactory(swapperThreadFactory);
        context.setSwapperIdleStrategy(swapperIdleStrategy);
        context.setCoordinatorThreadFactory(coordinatorThreadFactory);
        context.setCoordinatorIdleStrategy(coordinatorIdleStrategy);

        context.setCoordinatorClient(clusterCoordinator);

        return new Cluster(context);
    }

    /**
     * Retries transport creation until it succeeds or fails for a reason other than an unknown
     * host.
     */
    @NotNull
    @SuppressWarnings("BusyWait")
    private AeronTransport createAeronTransport(Aeron aeron) {

        while (true) {
            try {
                return new AeronTransport(aeron, inputChannel, inputStream, outputChannel, outputStream);
            } catch (RegistrationException e) {
                String message = e.getMessage();
                if (message == null || !message.contains(UnknownHostException.class.getSimpleName())) {
                    throw e;
                }

                LOG.info("Aeron-based cluster IO: Unknown host used in input/output channel. " +
                        "Will retry DNS lookup shortly...");

                // Waits one second between attempts, with no retry limit. A host that resolves
                // after about 5 seconds costs about five retries and five info logs, and a host
                // that never resolves blocks the caller indefinitely.
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            }
        }
    }
}
