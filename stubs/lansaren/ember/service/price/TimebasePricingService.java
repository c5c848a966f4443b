// Stand-in for the server's pricing service: prices read on its own thread from live TimeBase streams.
package lansaren.ember.service.price;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.util.concurrent.IntermittentlyAvailableCursor;
import lansaren.util.concurrent.NextResult;

import java.util.List;
import java.util.concurrent.ThreadFactory;

/**
 * Reads the streams from their first message, then live. After an error it waits the reconnect
 * delay and selects again.
 */
public class TimebasePricingService extends AbstractPricingService {
    private static final Log LOG = LogFactory.getLog(TimebasePricingService.class);
    private final WorkerRunner runner;

    public TimebasePricingService(PricingServiceSettings settings, DXTickDB timebase, InstrumentSnapshot snapshot,
                                  SystemEpochClock clock, Delay reconnectDelay, IdleStrategy idleStrategy, ThreadFactory threadFactory) {
        this(settings.getLiveSubscription().getStreams(), Long.MIN_VALUE, settings, timebase, snapshot, clock, reconnectDelay, idleStrategy, threadFactory);
    }

    TimebasePricingService(List<String> keys, long startTime, PricingServiceSettings settings, DXTickDB timebase, InstrumentSnapshot snapshot,
                           SystemEpochClock clock, Delay reconnectDelay, IdleStrategy idleStrategy, ThreadFactory threadFactory) {
        super(AlphanumericCodec.encode(settings.getMainCurrency()));
        snapshot.forEach(this::onInstrument);
        this.runner = new WorkerRunner(threadFactory, new Reader(keys, startTime, timebase, clock, reconnectDelay), idleStrategy);
    }

    @Override
    public void open() {
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
    }

    private final class Reader extends AbstractWorker {
        private final List<String> keys;
        private final DXTickDB timebase;
        private final SystemEpochClock clock;
        private final Delay reconnectDelay;
        private long startTime;
        private long retryTime = Long.MIN_VALUE;
        private TickCursor cursor;

        Reader(List<String> keys, long startTime, DXTickDB timebase, SystemEpochClock clock, Delay reconnectDelay) {
            this.keys = keys;
            this.startTime = startTime;
            this.timebase = timebase;
            this.clock = clock;
            this.reconnectDelay = reconnectDelay;
        }

        @Override
        public int doWork() {
            try {
                if (cursor == null) {
                    if (clock.time() < retryTime) {
                        return 0;
                    }
                    DXTickStream[] streams = TimebaseUtil.getStreams(timebase, keys);
                    if (streams.length == 0) {
                        throw new IllegalStateException("No pricing stream of " + keys + " exists");
                    }
                    cursor = timebase.select(startTime, new SelectionOptions(false, true), null, null, streams);
                }
                int work = 0;
                while (work < 64 && ((IntermittentlyAvailableCursor) cursor).nextIfAvailable() == NextResult.OK) {
                    feed(cursor.getMessage());
                    startTime = cursor.getMessage().getTimeStampMs();
                    work++;
                }
                reconnectDelay.reset();
                return work;
            } catch (RuntimeException e) {
                LOG.warn("Pricing stream error (will retry): %s").with(e.getMessage());
                onClose();
                retryTime = clock.time() + reconnectDelay.get();
                reconnectDelay.increase();
                return 0;
            }
        }

        @Override
        public void onClose() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }
}
