// Stand-in for the order service framework: what a connector factory gets to build a connector.
package lansaren.ember.service.connector;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.ember.service.Ember;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.api.PricingService;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.securitymaster.InstrumentMetadataProvider;

import java.util.function.Consumer;

public final class TradeConnectorContext {

    private final String name;
    private final Ember ember;
    private final PricingService pricingService;
    private final EpochClock clock;

    public TradeConnectorContext(String name, long term, Ember ember, DXTickDB timebase, InstrumentSnapshot instrumentSnapshot,
                                 InstrumentMetadataProvider securityMaster, CurrencyMetadataProvider currencyMetadataProvider,
                                 PricingService pricingService, CounterFactory counterFactory, EpochClock clock,
                                 Consumer<Object> agentControl) {
        this.name = name;
        this.ember = ember;
        this.pricingService = pricingService;
        this.clock = clock;
    }

    public String getName() {
        return name;
    }

    /** Where the connector sends its events. */
    public Ember getEmber() {
        return ember;
    }

    public PricingService getPricingService() {
        return pricingService;
    }

    public EpochClock getClock() {
        return clock;
    }
}
