// Stand-in for the server's security metadata service: the instruments of a securities stream at start-up.
package lansaren.ember.service.smd;

import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.comm.client.TickDBClient;
import lansaren.qsrv.hf.tickdb.impl.MessageCodec;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The last record of each symbol wins; filter is a where clause of the query language. */
public class TimebaseInstrumentSnapshot implements InstrumentSnapshot {
    private static final Log LOG = LogFactory.getLog(TimebaseInstrumentSnapshot.class);
    private final Map<String, InstrumentUpdate> instruments = new LinkedHashMap<>();

    public TimebaseInstrumentSnapshot(DXTickDB timebase, String streamKey, String filter, Predicate<CharSequence> symbolFilter,
                                      CurrencyMetadataProvider currencies) {
        DXTickStream stream = timebase.getStream(streamKey);
        if (stream == null) {
            LOG.warn("Securities stream %s does not exist: no instruments").with(streamKey);
            return;
        }
        Predicate<JsonObject> where = TickDBClient.where(filter);
        InstrumentHandlerInvoker invoker = new InstrumentHandlerInvoker(currencies);
        try (TickCursor cursor = stream.select(Long.MIN_VALUE, new SelectionOptions(true, false), null, null)) {
            while (cursor.next()) {
                InstrumentUpdate update = invoker.decode(cursor.getMessage());
                if (update != null && symbolFilter.test(update.getSymbol()) && where.test(MessageCodec.parse(cursor.getMessage().toString()))) {
                    instruments.put(update.getSymbol().toString(), update);
                }
            }
        }
        LOG.info("Loaded %s instruments from %s").with(instruments.size()).with(streamKey);
    }

    @Override
    public int size() {
        return instruments.size();
    }

    @Override
    public void forEach(Consumer<InstrumentUpdate> consumer) {
        instruments.values().forEach(consumer);
    }
}
