/*
 * Drives a warehouse load. Each work call reads a batch of journal messages and feeds them through
 * an invoker and data loader into the message and order consumers, then commits those consumers
 * from time to time. A commit becomes hard once the journal's current partition has moved more
 * than the fence window past the last fence partition, and the fence is then advanced. On the next
 * open, the journal loader starts from the snapshot nearest that fence partition. open builds the
 * fence, journal and consumers in that order and closes them again if any step fails; close
 * releases them with the fence last.
 */
package lansaren.ember.data.warehouse;

import com.typesafe.config.Config;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.compaction.JournalFence;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.HumanReadable;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.data.warehouse.consumer.MessageConsumer;
import lansaren.ember.data.warehouse.consumer.OrderConsumer;
import lansaren.ember.service.Ember;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class EmberWarehouseUnit implements AutoCloseable {

    // work action status
    public static final int ACTION_DONE = -1;
    /**
     * Returned when a read delivered no messages, including a live journal that has reached its
     * end.
     */
    public static final int ACTION_IDLING = 0;
    /**
     * Returned when at least one message was read in the cycle.
     */
    public static final int ACTION_WORKING = 1;

    // logging
    private static final Log LOG = LogFactory.getLog(EmberWarehouseUnit.class);

    // dependencies
    private final boolean live;
    /**
     * Milliseconds between timed commits, since it is added to System.currentTimeMillis to form
     * commitDeadline.
     */
    @Duration
    private final int commitPeriod;
    /**
     * Upper bound passed to journal.read on each cycle.
     */
    private final int readBatchLimit;
    private final JournalFence fence;
    /**
     * How many partitions the fence trails the journal's current partition; a hard commit happens
     * only when that gap puts the fence past its last value.
     */
    private final int fenceInterval;
    private final JournalLoader journal;
    private final MessageHandler handler;
    private final MessageConsumer messageConsumer;
    private final OrderConsumer orderConsumer;

    /**
     * Wall-clock time at or after which the next doWork cycle commits. It is reset to now plus
     * commitPeriod each time it fires, so a slow cycle delays the next commit rather than causing
     * several in a row.
     */
    @Timestamp
    private long commitDeadline;
    private int fencePartitionCache;

    /**
     * Wires the read path: each journal message goes to the handler, which passes it through the
     * invoker to an EmberDataLoader built over the two consumers. The first timed commit is due
     * one commitPeriod after construction.
     */
    public EmberWarehouseUnit(
            final OrderRouter orderRouter,
            final OrdersCacheSettings ordersCacheSettings,
            final boolean live,
            final boolean raw,
            @Duration
            final int commitPeriod,
            final int readBatchLimit,
            final int fenceWindow,
            final boolean storeCustomAttributes,
            final JournalFence fence,
            final JournalLoader journal,
            final MessageConsumer messageConsumer,
            final OrderConsumer orderConsumer
    ) {
        // section: create ember invoker
        final EmberInvoker<Ember> invoker = new EmberInvoker<>();

        // section: create ember loader
        final EmberDataLoader loader = new EmberDataLoader(messageConsumer, orderConsumer, orderRouter, ordersCacheSettings, raw, storeCustomAttributes);

        // section: create message handler
        final MessageHandler handler = (type, buffer, offset, limit) -> invoker.invoke(true, type, buffer, offset, limit, loader);

        // section: initialize variables
        this.live = live;
        this.commitPeriod = commitPeriod;
        this.readBatchLimit = readBatchLimit;
        this.fence = fence;
        this.fenceInterval = fenceWindow;
        // doCommit compares against this cached copy, not the fence itself.
        // doUpdateFence is the only place that changes it, and it writes the fence at the same
        // time.
        this.fencePartitionCache = fence.partition();
        this.journal = journal;
        this.handler = handler;
        this.messageConsumer = messageConsumer;
        this.orderConsumer = orderConsumer;
        this.commitDeadline = System.currentTimeMillis() + commitPeriod;

        // log startup complete
        LOG.info().append("Warehouse: Startup complete")
                .append(". Snapshot: ").append(journal.hasSnapshot() ? journal.snapshotFile().getFileName() : "no")
                .append(". Partition: ").append(journal.partition())
                .append(". Fence partition: ").append(fencePartitionCache)
                .append(". Params:").append('\n')
                .append("\tLive: ").append(live).append('\n')
                .append("\tRaw: ").append(raw).append('\n')
                .append("\tCommit period: ").append(HumanReadable.duration(commitPeriod)).append('\n')
                .append("\tRead batch limit: ").append(readBatchLimit).append('\n')
                .append("\tFence: ").append(fence.file()).append('\n')
                .append("\tFence window: ").append(fenceWindow).append('\n')
                .commit();
    }

    // --- public ---

    public int work() {
        // After a failed cycle the fence stays where the last hard commit left it.
        try {
            return doWork();
        } catch (final Throwable e) {
            // log error
            LOG.error("Warehouse: Error occurred on working cycle: %s").with(e);

            // rethrow error
            throw e;
        }
    }

    @Override
    public void close() {
        try {
            doClose();
        } catch (final Throwable e) {
            // log error
            LOG.error("Warehouse: Shutdown failed. Error: %s").with(e);

            // rethrow error
            throw e;
        }
    }

    /**
     * The fence is created first because its partition chooses the nearest snapshot the journal
     * loader starts from. The journal's creation time then becomes the term in the loader context
     * shared by both consumers, and cluster mode is on when the config has a cluster path. If any
     * step or the constructor throws, the consumers, journal and fence are closed in reverse order
     * of creation and the original error is rethrown.
     */
    public static EmberWarehouseUnit open(final Config config, final EmberWarehouseDef definition) {
        JournalFence fence = null;
        JournalLoader journal = null;
        MessageConsumer messageConsumer = null;
        OrderConsumer orderConsumer = null;

        try {
            // section: create fence
            fence = createFence(config, definition);

            // section: create journal
            final int partition = fence.partition();
            final JournalSnapshotSelector selector = JournalSnapshotSelector.nearest(partition);
            journal = EmberAppHelper.createJournalLoader(config, selector);

            // section: create message consumer
            final long term = journal.creationTime();
            final boolean isClusterMode = config.hasPath("cluster");
            final DataLoaderContext loaderContext = new DataLoaderContext(term, isClusterMode);
            messageConsumer = new MessageConsumer(definition, loaderContext);

            // section: create order consumer
            orderConsumer = new OrderConsumer(definition, loaderContext);

            // section: create order router
            final OrderRouter orderRouter = EmberAppHelper.createOrderRouter(config);

            // section: create order cache settings
            final OrdersCacheSettings ordersCacheSettings = EmberAppHelper.createOrderCacheSettings(config);

            return new EmberWarehouseUnit(
                    orderRouter,
                    ordersCacheSettings,
                    definition.isLive(),
                    definition.isRaw(),
                    definition.getCommitPeriod(),
                    definition.getReadBatchLimit(),
                    definition.getFenceWindow(),
                    definition.isStoreCustomAttributes(),
                    fence,
                    journal,
                    messageConsumer,
                    orderConsumer
            );
        } catch (final Throwable e) {
            // close resources
            CloseHelper.close(
                    orderConsumer,
                    messageConsumer,
                    journal,
                    fence
            );

            // rethrow original error
            throw e;
        }
    }

    // -- private ---

    private static JournalFence createFence(final Config config, final EmberWarehouseDef definition) {
        // An existing fence file is reopened as is. Otherwise a new fence starts just after the
        // partition of the earliest snapshot in the journal directory, or at 0 when there is none.
        // Example: an earliest snapshot at partition 4 gives a new fence at partition 5.
        final Path file = definition.getFence();

        if (JournalFence.exists(file))
            return JournalFence.createExisting(file, false);

        final Path directory = Paths.get(config.getString("journal.directory"));
        final JournalSnapshotSelector selector = JournalSnapshotSelector.earliest();
        final Path snapshot = selector.select(directory);
        final int partition = snapshot == null ? 0 : JournalSnapshot.partition(snapshot) + 1;

        // log fence creation
        LOG.info("Warehouse: Creating fence. Fence partition: %s. Fence file: %s.")
                .with(partition)
                .with(file);

        // create fence
        return JournalFence.createNew(file, partition);
    }

    /**
     * One cycle reads up to readBatchLimit messages, surfaces any loader error captured during
     * that read, then commits if the deadline has passed. A read of -1 on a non-live journal ends
     * the run with a final commit. On a live journal, -1 falls through and the cycle reports
     * idling.
     */
    private int doWork() {
        // read next messages
        final int read = journal.read(handler, readBatchLimit);

        if (read == -1 && !live) {
            doCommit();
            return ACTION_DONE;
        }

        // verify no error on accept
        if (read > 0) {
            // Consumers hold loader errors inside accept instead of throwing; rethrowing them here
            // makes the cycle fail through work before any timed commit runs.
            messageConsumer.verifyNoErrorOnAccept();
            orderConsumer.verifyNoErrorOnAccept();
        }

        // commit if deadline reached
        final long now = System.currentTimeMillis();

        if (now >= commitDeadline) {
            // compute next commit deadline
            commitDeadline = now + commitPeriod;

            // commit data and update fence if needed
            doCommit();
        }

        // return work status
        return read > 0 ? ACTION_WORKING : ACTION_IDLING;
    }

    /**
     * Example: journal partition 10 with fenceInterval 3 gives partitionFence 7. If the cached
     * fence is 5, the commit is hard and the fence moves to 7. A later commit still at partition
     * 10 is soft, because 7 is not above 7. Both consumers are committed before the fence moves,
     * so the fence advances only after both commits return.
     */
    private void doCommit() {
        // select partition
        final int partition = journal.partition();

        // compute fence partition
        final int partitionFence = partition - fenceInterval;

        // compute update fence flag
        final boolean hard = partitionFence > fencePartitionCache;

        // commit messages and orders
        messageConsumer.commit(hard);
        orderConsumer.commit(hard);

        // update fence if required
        if (hard)
            doUpdateFence(partition, partitionFence);
    }

    private void doUpdateFence(final int partition, final int partitionFence) {
        // update fence cache
        fencePartitionCache = partitionFence;

        // update fence partition
        fence.partition(partitionFence);

        // log fence update
        LOG.info("Warehouse: Updating fence. Partition: %s. Fence partition: %s.")
                .with(partition)
                .with(partitionFence);
    }

    /**
     * The fence closes in finally, so it is released even if closing the journal or consumers
     * throws.
     */
    private void doClose() {
        try {
            // close resources
            CloseHelper.close(
                    journal,
                    messageConsumer,
                    orderConsumer
            );

            // log shutdown complete
            LOG.info("Warehouse: Shutdown complete. Partition: %s. Fence partition: %s.")
                    .with(journal.partition())
                    .with(fencePartitionCache);
        } finally {
            // close fence
            CloseHelper.close(fence);
        }
    }
}
