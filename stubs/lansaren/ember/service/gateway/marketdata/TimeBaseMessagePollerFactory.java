// Stand-in for the server's market data gateway framework: builds pollers of live TimeBase streams.
package lansaren.ember.service.gateway.marketdata;

import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.algorithm.impl.TimebaseMarketSupplier;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.ember.util.ErrorThrottler;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.List;
import java.util.function.Consumer;

public class TimeBaseMessagePollerFactory {
    private final CachedEpochClock clock;
    private final Delay reconnectDelay;
    private final DXTickDB timebase;
    private final ErrorThrottler errorThrottler = new ErrorThrottler(new ErrorThrottlerManager());

    public TimeBaseMessagePollerFactory(CachedEpochClock clock, Delay reconnectDelay, DXTickDB timebase, String name) {
        this.clock = clock;
        this.reconnectDelay = reconnectDelay;
        this.timebase = timebase;
    }

    /**
     * A poller of the streams, live from its open(); null symbols select all. Each poll first
     * brings the cached clock to the current time.
     */
    public MarketSupplier create(List<String> streams, List<String> symbols) {
        TimebaseMarketSupplier supplier = new TimebaseMarketSupplier(timebase, streams, symbols, null, symbols == null,
            ParentIgnoringTypeLoader.INSTANCE, clock, reconnectDelay, errorThrottler);
        return new MarketSupplier() {
            @Override
            public int poll(Consumer<InstrumentMessage> consumer) {
                clock.update(System.currentTimeMillis());
                return supplier.poll(consumer);
            }

            @Override
            public void open() {
                clock.update(System.currentTimeMillis());
                supplier.open();
            }

            @Override
            public void close() {
                supplier.close();
            }
        };
    }
}
