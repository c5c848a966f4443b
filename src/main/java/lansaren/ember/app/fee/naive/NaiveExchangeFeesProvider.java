/*
 * Keeps one fee schedule per encoded exchange id and wraps it, on each lookup, in a fixed-rate
 * lookup that ignores trading volume. Registering the same id again replaces the earlier schedule,
 * and the open and close hooks do nothing.
 */
package lansaren.ember.app.fee.naive;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeSchedule;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.util.collections.generated.LongToObjectHashMap;

/**
 * A naive fees provider which doesn't do any volume tracking
 */
public final class NaiveExchangeFeesProvider implements ExchangeFeesProvider {
    private final LongToObjectHashMap<FeeSchedule> feeScheduleByExchange = new LongToObjectHashMap<>();

    @Override
    public void register(@Alphanumeric long exchangeId, FeeSchedule feeSchedule) {
        this.feeScheduleByExchange.put(exchangeId, feeSchedule);
    }

    @Override
    public FeeScheduleLookup getFeeSchedule(@Alphanumeric long exchangeId) {
        FeeSchedule defaultFeeSchedule = this.feeScheduleByExchange.get(exchangeId, null);
        // A new lookup is built on every call, and it logs its rates each time. An exchange that
        // was never registered yields null rather than an exception.
        return defaultFeeSchedule != null ? new NaiveFeeScheduleLookup(exchangeId, defaultFeeSchedule) : null;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
