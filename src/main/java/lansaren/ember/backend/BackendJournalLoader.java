/*
 * Replays a trading journal on its own worker thread and passes each decoded message to a
 * consumer. On open, the worker reads the latest snapshot, then the journal partitions, logging
 * progress on a widening interval, and only then runs the callback. Afterwards, each doWork pass
 * reads whatever the loader delivers. Every message goes through one handler that counts a
 * sequence, decodes, fixes up sequence numbers and forwards. Decode and consumer errors are logged
 * under one shared throttle rather than thrown.
 */
package lansaren.ember.backend;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.message.SequenceFiller;
import lansaren.anvil.message.SequenceReset;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.Eta;
import lansaren.anvil.util.HumanReadable;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.trade.MutableTradeApiMessage;
import lansaren.ember.util.ErrorThrottler;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BackendJournalLoader extends AbstractWorker implements Disposable {

    private static final Log LOG = LogFactory.getLog(BackendJournalLoader.class);

    /**
     * Progress logging starts every 5 seconds and the gap doubles after each report, up to the 60
     * second cap below.
     */
    private static final long ETA_PERIOD_MIN = TimeUnit.SECONDS.toMillis(5);

    private static final long ETA_PERIOD_MAX = TimeUnit.SECONDS.toMillis(60);

    /**
     * One throttler limits both decode errors and consumer errors, so a flood of one kind can
     * suppress logging of the other.
     */
    private final ErrorThrottler errorThrottler = new ErrorThrottler(new ErrorThrottlerManager());
    private final MessageHandler handler = this::onMessage;
    private final EmberDecoder decoder = new EmberDecoder();
    private final JournalLoader loader;
    private final Consumer<Object> consumer;
    private final Runnable callback;
    private final WorkerRunner runner;

    /**
     * Running count of journal messages seen; it advances once per message and is then corrected
     * by sequence-bearing, reset and filler messages.
     */
    private long sequence;

    public BackendJournalLoader(Config config, Consumer<Object> consumer, Runnable callback) {
        BackoffIdleStrategy idleStrategy = new BackoffIdleStrategy(0, 0, TimeUnit.MILLISECONDS.toNanos(1), TimeUnit.MILLISECONDS.toNanos(16));
        NamedThreadFactory threadFactory = new NamedThreadFactory("journal-loader");

        this.loader = EmberAppHelper.createJournalLoader(config, JournalSnapshotSelector.latest(), true);
        this.consumer = consumer;
        this.callback = callback;
        this.runner = new WorkerRunner(threadFactory, this, idleStrategy);
    }

    @Override
    public void open() {
        OpenHelper.open(runner);
    }

    @Override
    public void close() {
        CloseHelper.close(runner, loader);
    }

    /**
     * Runs on the worker thread before any doWork call, so snapshot state is replayed before the
     * partitions that follow it. The callback runs after both loads even when the worker stopped
     * midway, because both loads simply return when inactive.
     */
    @Override
    public void onOpen() {
        loadSnapshot();
        loadPartitions();
        callback.run();
    }

    /**
     * Returns the read count plus one, so a read of 0 reports 1 and a read of -1 reports 0 to the
     * runner.
     */
    @Override
    public int doWork() {
        return loader.read(handler) + 1;
    }

    /**
     * Does nothing without a snapshot; otherwise readSnapshot is called until it returns a
     * negative count or the worker stops.
     */
    private void loadSnapshot() {
        if (!active() || !loader.hasSnapshot()) return;

        LOG.info("Loading snapshot: %s (%s) at %s.")
            .with(loader.snapshotFile().getFileName())
            .with(HumanReadable.memory(loader.snapshotSize()))
            .withTimestamp(loader.snapshotTimestamp());

        SystemEpochClock clock = SystemEpochClock.INSTANCE;
        Eta eta = new Eta(clock.time());
        long etaPeriod = ETA_PERIOD_MIN;
        long etaNext = eta.startTime() + etaPeriod;

        while (active()) {
            int read = loader.readSnapshot(handler);

            if (read < 0) {
                break;
            }

            long now = clock.time();

            // Example: the first report comes 5 s after the start, then the gaps are 10 s, 20 s
            // and 40 s, and 60 s from then on, because the period doubles before etaNext is set.
            if (now >= etaNext) {
                etaPeriod = Math.min(etaPeriod << 1, ETA_PERIOD_MAX);
                etaNext = now + etaPeriod;

                eta.update(now, loader.snapshotFilePosition(), loader.snapshotSize());

                LOG.info("Loading snapshot. Duration: %s. Remaining: %s. Rate: %s/s.")
                    .with(HumanReadable.duration(eta.duration()))
                    .with(HumanReadable.duration((long) eta.remainingTime()))
                    .with(HumanReadable.memory((long) eta.lastRate()));
            }
        }

        // The summary is logged only when the loop ended by exhausting the snapshot rather than by
        // the worker stopping.
        if (active()) {
            eta.update(clock.time(), loader.snapshotFilePosition(), loader.snapshotSize());

            LOG.info("Loaded snapshot. Snapshot: %s (%s) at %s. Duration: %s. Rate: %s/s.")
                .with(loader.snapshotFile().getFileName())
                .with(HumanReadable.memory(loader.snapshotSize()))
                .withTimestamp(loader.snapshotTimestamp())
                .with(HumanReadable.duration(eta.duration()))
                .with(HumanReadable.memory((long) eta.rate()));
        }
    }

    private void loadPartitions() {
        if (!active()) return;

        // Partition numbers for the log come from the start position and the cached end position,
        // using the loader's partition shift.
        int partitionBegin = Journal.partition(loader.position(), loader.partitionShift());
        int partitionEnd = Journal.partition(loader.positionEndCache(), loader.partitionShift());

        LOG.info("Loading partitions. Partitions: %s-%s.").with(partitionBegin).with(partitionEnd);

        SystemEpochClock clock = SystemEpochClock.INSTANCE;
        Eta eta = new Eta(clock.time(), loader.position());
        long etaPeriod = ETA_PERIOD_MIN;
        long etaNext = eta.startTime() + etaPeriod;

        while (active()) {
            int read = loader.readJournal(handler);

            if (read < 0) {
                break;
            }

            long now = clock.time();

            if (now >= etaNext) {
                etaPeriod = Math.min(etaPeriod << 1, ETA_PERIOD_MAX);
                etaNext = now + etaPeriod;

                // Uses the same widening interval as the snapshot loop; progress is measured as
                // the current position against positionEndCache.
                eta.update(now, loader.position(), loader.positionEndCache());

                LOG.info("Loading partitions. Duration: %s. Remaining: %s. Rate: %s/s.")
                    .with(HumanReadable.duration(eta.duration()))
                    .with(HumanReadable.duration((long) eta.remainingTime()))
                    .with(HumanReadable.memory((long) eta.lastRate()));
            }
        }

        if (active()) {
            eta.update(clock.time(), loader.position(), loader.positionEndCache());

            LOG.info("Loaded partitions. Partitions: %s-%s. Duration: %s. Rate: %s/s.")
                .with(partitionBegin)
                .with(partitionEnd)
                .with(HumanReadable.duration(eta.duration()))
                .with(HumanReadable.memory((long) eta.rate()));
        }
    }

    /**
     * The counter advances before decoding, so a message that fails to decode still uses up a
     * sequence number and the next decoded message sees the gap.
     */
    private void onMessage(int messageType, Buffer message, int messageOffset, int messageLength) {
        sequence++;

        Object object = decodeMessage(messageType, message, messageOffset);

        if (object != null) {
            updateSequence(object);
            fireMessage(object);
        }
    }

    private Object decodeMessage(int messageType, Buffer message, int messageOffset) {
        Object object = null;

        try {
            // Decode failures are swallowed and yield null, so such a message is neither sequenced
            // nor forwarded.
            object = decoder.decode(messageType, message, messageOffset);
        } catch (Throwable e) {
            if (errorThrottler.checkLimit()) {
                LOG.error("Can't decode message with message type %s: %s").with(messageType).with(e.getMessage());
            }
        }

        return object;
    }

    private void fireMessage(Object message) {
        try {
            // Consumer exceptions are caught here so that one message the consumer rejects does
            // not stop the replay.
            consumer.accept(message);
        } catch (Throwable e) {
            if (errorThrottler.checkLimit()) {
                LOG.error("Message consumer can't process message %s: %s").with(message).with(e);
            }
        }
    }

    /**
     * Keeps the local counter aligned with the journal: a trade message carrying a sequence must
     * not be behind the counter, a trade message without one is stamped with it, a reset sets it
     * and a filler adds its delta. Example: with the counter at 10, a message carrying 12 moves
     * the counter to 12. A message carrying 9 instead throws IllegalArgumentException out of
     * onMessage, since that call is outside fireMessage's try.
     */
    private void updateSequence(Object object) {
        if (object instanceof MutableTradeApiMessage) {
            MutableTradeApiMessage message = (MutableTradeApiMessage) object;

            if (message.hasSequence()) {
                long actual = message.getSequence();
                if (actual < sequence) {
                    throw new IllegalArgumentException("Sequence: " + sequence + " more than in message: " + actual);
                }
                // Adopt the message's sequence as ours.
                sequence = actual;
            } else {
                // The message is stamped before it reaches the consumer, so every decoded trade
                // message the consumer sees carries a sequence.
                message.setSequence(sequence);
            }
        } else if (object instanceof SequenceReset) {
            sequence = ((SequenceReset) object).getSequence();
        } else if (object instanceof SequenceFiller) {
            sequence += ((SequenceFiller) object).getDelta();
        }
    }

}
