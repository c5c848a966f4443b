// Stand-in for the order service framework: fee schedules of connectors and algorithms by their alphanumeric name.
package lansaren.ember.service.fees;

import lansaren.anvil.util.Disposable;

public interface ExchangeFeesProvider extends Disposable {

    void register(long exchangeId, FeeSchedule feeSchedule);

    /** The lookup of the registered schedule, or null. */
    FeeScheduleLookup getFeeSchedule(long exchangeId);
}
