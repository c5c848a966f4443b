// Stand-in for the server's algorithm framework: what an algorithm is given to work with.
package lansaren.ember.service.algorithm;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.ember.service.Ember;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.util.CharSeqCounter;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

public interface AlgorithmContext {
    /** The algorithm's name in the config. */
    String getId();

    String getTraderId();

    Log getLogger();

    /** Where the algorithm sends its orders and its orders' events. */
    Ember getEmber();

    EpochClock getClock();

    /** Order ids for the algorithm's own orders. */
    CharSeqCounter getOrderIdGenerator();

    InstrumentSnapshot getInstrumentSnapshot();

    PricingService getPricingService();

    DXTickDB getTimebase();

    TradingCalendarProvider getCalendarProvider();

    CurrencyMetadataProvider getCurrencyMetadataProvider();
}
