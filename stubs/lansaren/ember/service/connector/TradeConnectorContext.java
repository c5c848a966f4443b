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
    private final long term;
    private final Ember ember;
    private final DXTickDB timebase;
    private final InstrumentSnapshot instrumentSnapshot;
    private final InstrumentMetadataProvider securityMaster;
    private final CurrencyMetadataProvider currencyMetadataProvider;
    private final PricingService pricingService;
    private final CounterFactory counterFactory;
    private final EpochClock clock;
    private final Consumer<Object> agentControl;

    public TradeConnectorContext(String name, long term, Ember ember, DXTickDB timebase, InstrumentSnapshot instrumentSnapshot,
                                 InstrumentMetadataProvider securityMaster, CurrencyMetadataProvider currencyMetadataProvider,
                                 PricingService pricingService, CounterFactory counterFactory, EpochClock clock,
                                 Consumer<Object> agentControl) {
        this.name = name;
        this.term = term;
        this.ember = ember;
        this.timebase = timebase;
        this.instrumentSnapshot = instrumentSnapshot;
        this.securityMaster = securityMaster;
        this.currencyMetadataProvider = currencyMetadataProvider;
        this.pricingService = pricingService;
        this.counterFactory = counterFactory;
        this.clock = clock;
        this.agentControl = agentControl;
    }

    public String getName() {
        return name;
    }

    /** The engine's term; with the name it keeps ids unique across restarts. */
    public long getTerm() {
        return term;
    }

    /** Where the connector sends its events. */
    public Ember getEmber() {
        return ember;
    }

    public DXTickDB getTimebase() {
        return timebase;
    }

    public InstrumentSnapshot getInstrumentSnapshot() {
        return instrumentSnapshot;
    }

    public InstrumentMetadataProvider getSecurityMaster() {
        return securityMaster;
    }

    public CurrencyMetadataProvider getCurrencyMetadataProvider() {
        return currencyMetadataProvider;
    }

    public PricingService getPricingService() {
        return pricingService;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }

    public EpochClock getClock() {
        return clock;
    }

    /** Registers the connector's FIX session with the FIX agent; null without an agent. */
    public Consumer<Object> getAgentControl() {
        return agentControl;
    }
}
