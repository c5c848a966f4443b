// Stand-in for the server's algorithm framework: market data from live TimeBase streams.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.ember.util.ErrorThrottler;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.util.concurrent.IntermittentlyAvailableCursor;
import lansaren.util.concurrent.NextResult;

import java.util.List;
import java.util.function.Consumer;

/**
 * Selects live from the time of open(), then from the last message seen after a reconnect. Null
 * symbols or types, or allInstruments, select all.
 */
public class TimebaseMarketSupplier implements MarketSupplier {
    private static final Log LOG = LogFactory.getLog(TimebaseMarketSupplier.class);
    private static final int POLL_LIMIT = 64;
    private final DXTickDB timebase;
    private final List<String> streams;
    private final CharSequence[] symbols;
    private final String[] types;
    private final TypeLoader typeLoader;
    private final EpochClock clock;
    private final Delay reconnectDelay;
    private final ErrorThrottler errorThrottler;
    private long startTime;
    private long retryTime = Long.MIN_VALUE;
    private TickCursor cursor;

    public TimebaseMarketSupplier(DXTickDB timebase, List<String> streams, List<String> symbols, List<String> types, boolean allInstruments,
                                  TypeLoader typeLoader, EpochClock clock, Delay reconnectDelay, ErrorThrottler errorThrottler) {
        this.timebase = timebase;
        this.streams = streams;
        this.symbols = symbols == null || allInstruments ? null : symbols.toArray(new CharSequence[0]);
        this.types = types == null ? null : types.toArray(new String[0]);
        this.typeLoader = typeLoader;
        this.clock = clock;
        this.reconnectDelay = reconnectDelay;
        this.errorThrottler = errorThrottler;
    }

    @Override
    public void open() {
        startTime = clock.time();
    }

    @Override
    public int poll(Consumer<InstrumentMessage> consumer) {
        try {
            if (cursor == null) {
                if (clock.time() < retryTime) {
                    return 0;
                }
                DXTickStream[] selected = TimebaseUtil.getStreams(timebase, streams);
                if (selected.length == 0) {
                    throw new IllegalStateException("No market data stream of " + streams + " exists");
                }
                SelectionOptions options = new SelectionOptions(false, true);
                options.typeLoader = typeLoader;
                cursor = timebase.select(startTime, options, types, symbols, selected);
            }
            int work = 0;
            while (work < POLL_LIMIT && ((IntermittentlyAvailableCursor) cursor).nextIfAvailable() == NextResult.OK) {
                startTime = cursor.getMessage().getTimeStampMs();
                consumer.accept(cursor.getMessage());
                work++;
            }
            reconnectDelay.reset();
            return work;
        } catch (RuntimeException e) {
            if (errorThrottler.checkLimit()) {
                LOG.warn("Market data error (will retry): %s").with(e.getMessage());
            }
            close();
            retryTime = clock.time() + reconnectDelay.get();
            reconnectDelay.increase();
            return 0;
        }
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
