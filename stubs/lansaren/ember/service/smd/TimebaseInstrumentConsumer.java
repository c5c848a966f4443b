// Stand-in for the server's security metadata service: passes instruments appended to the securities stream to the engine.
package lansaren.ember.service.smd;

import com.google.gson.JsonObject;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.delay.Delay;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.EmberService;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.comm.client.TickDBClient;
import lansaren.qsrv.hf.tickdb.impl.MessageCodec;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.util.concurrent.IntermittentlyAvailableCursor;
import lansaren.util.concurrent.NextResult;

import java.util.function.Predicate;

/** Reads live from the time it was built (the snapshot holds what came before); retries after the delay on errors. */
public class TimebaseInstrumentConsumer extends AbstractWorker {
    private static final Log LOG = LogFactory.getLog(TimebaseInstrumentConsumer.class);
    private final DXTickDB timebase;
    private final String streamKey;
    private final Predicate<JsonObject> where;
    private final EmberService service;
    private final EpochClock clock;
    private final InstrumentHandlerInvoker invoker;
    private final Delay reconnectDelay;
    private long startTime;
    private long retryTime = Long.MIN_VALUE;
    private TickCursor cursor;

    public TimebaseInstrumentConsumer(InstrumentSnapshot snapshot, DXTickDB timebase, String streamKey, String filter, EmberService service,
                                      EpochClock clock, CurrencyMetadataProvider currencies, Delay reconnectDelay) {
        this.timebase = timebase;
        this.streamKey = streamKey;
        this.where = TickDBClient.where(filter);
        this.service = service;
        this.clock = clock;
        this.invoker = new InstrumentHandlerInvoker(currencies);
        this.reconnectDelay = reconnectDelay;
        this.startTime = clock.time();
    }

    @Override
    public int doWork() {
        try {
            if (cursor == null) {
                if (clock.time() < retryTime) {
                    return 0;
                }
                DXTickStream stream = timebase.getStream(streamKey);
                if (stream == null) {
                    throw new IllegalStateException("Securities stream " + streamKey + " does not exist");
                }
                cursor = stream.select(startTime, new SelectionOptions(true, true), null, null);
            }
            int work = 0;
            while (work < 64 && ((IntermittentlyAvailableCursor) cursor).nextIfAvailable() == NextResult.OK) {
                startTime = cursor.getMessage().getTimeStampMs();
                InstrumentUpdate update = invoker.decode(cursor.getMessage());
                if (update != null && where.test(MessageCodec.parse(cursor.getMessage().toString()))) {
                    InstrumentUpdateHandler.dispatch(update, service);
                }
                work++;
            }
            reconnectDelay.reset();
            return work;
        } catch (RuntimeException e) {
            LOG.warn("Securities stream error (will retry): %s").with(e.getMessage());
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
