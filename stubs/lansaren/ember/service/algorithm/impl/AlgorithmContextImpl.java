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

/** The transformer, type loader, market supplier and the rest are used by the engine side, not offered to the algorithm. */
public class AlgorithmContextImpl implements AlgorithmContext {
    private final String traderId;
    private final String id;
    private final Log logger;
    private final Ember ember;
    private final EpochClock clock;
    private final InstrumentSnapshot instrumentSnapshot;
    private final PricingService pricingService;
    private final DXTickDB timebase;
    private final CharSeqCounter orderIdGenerator;
    private final TradingCalendarProvider calendarProvider;
    private final CurrencyMetadataProvider currencyMetadataProvider;

    public AlgorithmContextImpl(String traderId, String id, long term, Log logger, Ember ember, OrderRequestTransformer transformer,
                                EpochClock clock, InstrumentSnapshot instrumentSnapshot, InstrumentMetadataProvider securityMaster,
                                PricingService pricingService, DXTickDB timebase, TypeLoader typeLoader, MarketSupplier marketSupplier,
                                CounterFactory counterFactory, CharSeqCounter orderIdGenerator, TradingCalendarProvider calendarProvider,
                                CurrencyMetadataProvider currencyMetadataProvider, Consumer<Consumer<GatewayClientInfo>> gatewayClients,
                                ErrorThrottlerManager errorThrottlerManager, ExchangeFeesProvider feesProvider,
                                boolean allowFastCancel, boolean allowFastReplace) {
        this.traderId = traderId;
        this.id = id;
        this.logger = logger;
        this.ember = ember;
        this.clock = clock;
        this.instrumentSnapshot = instrumentSnapshot;
        this.pricingService = pricingService;
        this.timebase = timebase;
        this.orderIdGenerator = orderIdGenerator;
        this.calendarProvider = calendarProvider;
        this.currencyMetadataProvider = currencyMetadataProvider;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTraderId() {
        return traderId;
    }

    @Override
    public Log getLogger() {
        return logger;
    }

    @Override
    public Ember getEmber() {
        return ember;
    }

    @Override
    public EpochClock getClock() {
        return clock;
    }

    @Override
    public CharSeqCounter getOrderIdGenerator() {
        return orderIdGenerator;
    }

    @Override
    public InstrumentSnapshot getInstrumentSnapshot() {
        return instrumentSnapshot;
    }

    @Override
    public PricingService getPricingService() {
        return pricingService;
    }

    @Override
    public DXTickDB getTimebase() {
        return timebase;
    }

    @Override
    public TradingCalendarProvider getCalendarProvider() {
        return calendarProvider;
    }

    @Override
    public CurrencyMetadataProvider getCurrencyMetadataProvider() {
        return currencyMetadataProvider;
    }
}
