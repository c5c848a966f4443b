// Stand-in for the server's algorithm framework: the context an algorithm factory is given.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.ember.service.Ember;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.OrderRequestTransformer;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.util.CharSeqCounter;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.securitymaster.InstrumentMetadataProvider;

import java.util.function.Consumer;

/** Only the logger is offered to the algorithm; the other arguments are not kept. */
public class AlgorithmContextImpl implements AlgorithmContext {
    private final Log logger;

    public AlgorithmContextImpl(String traderId, String id, long term, Log logger, Ember ember, OrderRequestTransformer transformer,
                                EpochClock clock, InstrumentSnapshot instrumentSnapshot, InstrumentMetadataProvider securityMaster,
                                PricingService pricingService, DXTickDB timebase, TypeLoader typeLoader, MarketSupplier marketSupplier,
                                CounterFactory counterFactory, CharSeqCounter orderIdGenerator, TradingCalendarProvider calendarProvider,
                                CurrencyMetadataProvider currencyMetadataProvider, Consumer<Consumer<GatewayClientInfo>> gatewayClients,
                                ErrorThrottlerManager errorThrottlerManager, ExchangeFeesProvider feesProvider,
                                boolean allowFastCancel, boolean allowFastReplace) {
        this.logger = logger;
    }

    @Override
    public Log getLogger() {
        return logger;
    }
}
