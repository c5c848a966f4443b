/*
 * Replays the order journal into every configured drop copy. Startup first waits for the journal
 * meta file. It then opens or creates a fence file that records the partition and sequence already
 * delivered, and loads the journal from a snapshot chosen by the fence partition. A polling loop
 * reads journal messages through the Dispatcher, which decodes each one with an EnrichingEmber
 * that calls back into the Dispatcher's own handler methods. Events reach the drop copies only
 * after replay has caught up with the fence sequence, and from then on every message advances the
 * fence. Requests are decoded but never forwarded.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.compaction.JournalFence;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassCancelRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.service.Ember;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.dropcopy.DropCopy;
import lansaren.ember.service.op.EnrichingEmber;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DropCopyApp extends ServiceApp  {

    private static final Log LOG = LogFactory.getLog(DropCopyApp.class);

    public DropCopyApp(String[] args) {
        super(args, "drop-copy");
    }

    @Override
    protected void doRun(Context context) {
        Config config = context.getConfig();
        ThreadFactories threadFactories = context.getThreadFactories();
        CounterFactory counterFactory = context.getCounterFactory();

        IdleStrategy idleStrategy = new BackoffIdleStrategy(0L, 0L, 4000000L, 16000000L);
        ShutdownSignal signal = new ShutdownSignal();

        // awaitJournal returns false only when shutdown is signaled while waiting, so nothing is
        // opened in that case.
        if (!awaitJournal(config, signal)) return; // shutdown requested

        // The nested try blocks close in reverse order: drop copies first, then the loader, then
        // the fence.
        try (JournalFence fence = createFence(config)) {
            // The fence partition drives snapshot selection, so loading begins from the snapshot
            // nearest that partition rather than from the first one.
            try (JournalLoader loader = EmberAppHelper.createJournalLoader(config, JournalSnapshotSelector.nearest(fence.partition()))) {
                List<DropCopy> dropCopies = createDropCopies(config, threadFactories, counterFactory);
                try {
                    // Opening happens before the Dispatcher is built, so no message can reach an
                    // unopened drop copy. The finally block closes them even when opening or
                    // dispatching throws.
                    OpenHelper.open(dropCopies);
                    Dispatcher dispatcher = new Dispatcher(loader, fence, dropCopies);
                    dispatch(dispatcher, idleStrategy, signal);
                } finally {
                    CloseHelper.close(dropCopies);
                }
            }
        }
    }

    /**
     * Returns true immediately, without logging, if the meta file already exists. Otherwise it
     * logs and waits up to one minute per round for a shutdown signal, rechecking the file after
     * each timeout.
     */
    private static boolean awaitJournal(Config config, ShutdownSignal signal) {
        Path directory = Paths.get(config.getString("journal.directory"));
        Path file = Journal.metaFile(directory);

        while (true) {
            if (Files.exists(file)) return true;
            LOG.info("DropCopy: Startup in progress. Waiting for journal: %s").with(file);
            if (signal.await(1, TimeUnit.MINUTES)) return false;
        }
    }

    /**
     * The shutdown check comes after dispatch and idle, so at least one dispatch runs even when
     * the signal is already set.
     */
    private static void dispatch(Dispatcher dispatcher, IdleStrategy idleStrategy, ShutdownSignal signal) {
        while (true) {
            int messages = dispatcher.dispatch();
            idleStrategy.idle(messages);
            if (signal.isSignaled()) break;
        }
    }

    public static void main(String[] args) {
        new DropCopyApp(args).run();
    }

    private static List<DropCopy> createDropCopies(Config config, ThreadFactories threadFactories, CounterFactory counterFactory) {
        // An empty list fails startup with IllegalArgumentException, because a drop-copy process
        // with nothing to feed is treated as a config error.
        List<DropCopy> dropCopies = EmberApp.createDropCopies(config, threadFactories, counterFactory);
        if (dropCopies.isEmpty()) throw new IllegalArgumentException("Expected at least 1 drop copy definition in config");
        return dropCopies;
    }

    /**
     * Reuses an existing fence file, so a restart resumes from its recorded partition and
     * sequence. Otherwise it creates a fence at sequence 0.
     */
    private static JournalFence createFence(Config config) {
        Path file = Paths.get(config.getString("dropCopyFence"));
        if (JournalFence.exists(file)) {
            return JournalFence.createExisting(file, false);
        }

        Path directory = Paths.get(config.getString("journal.directory"));
        Path snapshot = JournalSnapshotSelector.earliest().select(directory);

        // The partition after the earliest snapshot's partition is used, or 0 when there is no
        // snapshot. For example, an earliest snapshot in partition 3 gives a fence partition of 4.
        int partition = snapshot == null ? 0 : JournalSnapshot.partition(snapshot) + 1;
        long sequence = 0L;

        LOG.info("DropCopy: Creating fence. Sequence: %s. Fence partition: %s. Fence file: %s.").with(sequence).with(partition).with(file);
        return JournalFence.createNew(file, partition, sequence);
    }

    /**
     * Acts as both the journal message handler and the OrderMessageHandler that the EnrichingEmber
     * calls back into. It owns the live flag and the cached fence partition, and the single
     * dispatch loop drives both.
     */
    private static final class Dispatcher implements OrderMessageHandler {

        /**
         * The processor is constructed with this, so decoded messages come back to the handler
         * methods below.
         */
        private final Ember processor = new EnrichingEmber(this);
        private final EmberInvoker<Ember> invoker = new EmberInvoker<Ember>();
        /**
         * The method reference is bound once, so each read call reuses the same handler instead of
         * allocating a new one.
         */
        private final MessageHandler handler = this::onMessage;

        private final JournalLoader journal;
        private final JournalFence fence;
        private final List<DropCopy> dropCopies;

        /**
         * Mirrors the partition last written to the fence, so the fence is written only when the
         * journal reaches a higher partition.
         */
        private int fencePartitionCache;
        /**
         * Stays false during catch-up replay and becomes true once the invoker sequence reaches
         * the fence sequence. Nothing resets it to false.
         */
        private boolean live;

        public Dispatcher(JournalLoader journal, JournalFence fence, List<DropCopy> dropCopies) {
            this.journal = journal;
            this.fence = fence;
            this.dropCopies = dropCopies;
            // Seeding the cache from the fence means the first updateFence compares against the
            // persisted partition.
            this.fencePartitionCache = fence.partition();

            LOG.info()
                .append("DropCopy: Startup complete")
                .append(". Snapshot: ").append(journal.hasSnapshot() ? journal.snapshotFile().getFileName() : "no")
                .append(". Partition: ").append(journal.partition())
                .append(". Sequence: ").append(fence.sequence())
                .append(". Fence partition: ").append(fencePartitionCache)
                .append(". Fence: ").append(fence.file())
                .commit();
        }

        /**
         * A read result of -1 skips the fence update and returns 0 to the idle strategy. Any other
         * count n returns n + 1. For example, a read of 0 messages returns 1.
         */
        public int dispatch() {
            int messages = journal.read(handler);
            if (messages != -1) updateFence();
            return messages + 1;
        }

        /**
         * Moves the fence partition forward only. An equal or lower journal partition leaves both
         * the cache and the fence unchanged.
         */
        private void updateFence() {
            int partition = journal.partition();
            if (partition > fencePartitionCache) {
                fencePartitionCache = partition;
                fence.partition(partition);

                LOG.info("DropCopy: Updating fence. Partition: %s. Fence partition: %s.").with(partition).with(fencePartitionCache);
            }
        }

        /**
         * The request handlers are empty, so drop copies receive only the event callbacks below.
         */
        @Override
        public void onNewOrderRequest(OrderNewRequest message) {

        }

        @Override
        public void onReplaceOrderRequest(OrderReplaceRequest message) {

        }

        @Override
        public void onCancelOrderRequest(OrderCancelRequest message) {

        }

        public void onOrderStatusRequest(OrderStatusRequest report) {

        }

        public void onMassCancelOrderRequest(OrderMassCancelRequest cancel) {

        }

        /**
         * Every event handler follows the same pattern. The event is dropped during catch-up; once
         * live, it goes to each drop copy in list order through an index loop.
         */
        @Override
        public void onOrderPendingNewEvent(OrderPendingNewEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderPendingNewEvent(report);
                }
            }
        }

        @Override
        public void onOrderNewEvent(OrderNewEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderNewEvent(report);
                }
            }
        }

        @Override
        public void onOrderRejectEvent(OrderRejectEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderRejectEvent(report);
                }
            }
        }

        @Override
        public void onOrderPendingCancelEvent(OrderPendingCancelEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderPendingCancelEvent(report);
                }
            }
        }

        @Override
        public void onOrderCancelEvent(OrderCancelEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderCancelEvent(report);
                }
            }
        }

        @Override
        public void onOrderCancelRejectEvent(OrderCancelRejectEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderCancelRejectEvent(report);
                }
            }
        }

        @Override
        public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderPendingReplaceEvent(report);
                }
            }
        }

        @Override
        public void onOrderReplaceEvent(OrderReplaceEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderReplaceEvent(report);
                }
            }
        }

        @Override
        public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderReplaceRejectEvent(report);
                }
            }
        }

        @Override
        public void onOrderTradeReportEvent(OrderTradeReportEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderTradeReportEvent(report);
                }
            }
        }

        @Override
        public void onOrderTradeCancelEvent(OrderTradeCancelEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderTradeCancelEvent(report);
                }
            }
        }

        @Override
        public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderTradeCorrectEvent(report);
                }
            }
        }

        @Override
        public void onOrderStatusEvent(OrderStatusEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderStatusEvent(report);
                }
            }
        }

        @Override
        public void onOrderRestateEvent(OrderRestateEvent report) {
            if (live) {
                for (int i = 0, size = dropCopies.size(); i < size; i++) {
                    dropCopies.get(i).onOrderRestateEvent(report);
                }
            }
        }

        /**
         * Live is tested against the invoker sequence as it stands before this message is invoked.
         * For example, with a fence sequence of 100, the message processed when the invoker
         * already reads 100 or more is the first one forwarded.
         */
        private void onMessage(int messageType, Buffer buffer, int offset, int length) {
            if (!live) {
                live = fence.sequence() <= invoker.sequence();
            }

            // Invoking decodes the message and drives the processor, which calls the handlers
            // above synchronously, so the live flag set just before gates them.
            invoker.invoke(true, messageType, buffer, offset, length, processor);

            if (live) {
                // The fence is advanced only after invoke returns, so the recorded sequence covers
                // the message just delivered to the drop copies.
                fence.sequence(invoker.sequence());
            }
        }

    }
}
