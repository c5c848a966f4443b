/*
 * Turns a fee schedule into constant taker and maker rates taken from its first entry, so volume
 * tiers in later entries have no effect. The rates and the side and inverse flags are fixed at
 * construction and returned unchanged for every symbol.
 */
package lansaren.ember.app.fee.naive;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.service.fees.FeeSchedule;
import lansaren.ember.service.fees.FeeScheduleEntry;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class NaiveFeeScheduleLookup implements FeeScheduleLookup {
    private static final Log LOGGER = LogFactory.getLog(FeeScheduleLookup.class);

    @Decimal
    private final long takerFee;
    @Decimal
    private final long makerFee;

    private final boolean assumeTakerSide;
    private final boolean isInverse;

    public NaiveFeeScheduleLookup(@Alphanumeric long exchangeId, FeeSchedule feeSchedule) {
        // A null or empty entry list is rejected here, so the get(0) calls below always find an
        // entry.
        if (feeSchedule.getFees() == null || feeSchedule.getFees().size() == 0)
            throw new IllegalArgumentException("Fee schedule cannot be empty");

        this.assumeTakerSide = feeSchedule.isAssumeTakerSide();
        this.isInverse = feeSchedule.isInverse();
        // Entry fees are divided by 100, so a configured 0.1 becomes 0.001.
        this.takerFee = Decimal64Utils.divideByInteger(feeSchedule.getFees().get(0).getTakerFee(), 100);
        this.makerFee = Decimal64Utils.divideByInteger(feeSchedule.getFees().get(0).getMakerFee(), 100);

        // Logged at info level on each construction, which through the naive provider means once
        // per lookup request.
        LOGGER.info("Trading volume is unknown for %s. Commissions: taker=%s maker=%s")
                .withAlphanumeric(exchangeId)
                .withDecimal64(this.takerFee)
                .withDecimal64(this.makerFee);
    }

    @Override
    public @Decimal long getTakerFee(CharSequence symbol) {
        return takerFee;
    }

    @Override
    public @Decimal long getMakerFee(CharSequence symbol) {
        return makerFee;
    }

    @Override
    public boolean isAssumeTakerSide() {
        return assumeTakerSide;
    }

    @Override
    public boolean isInverse() {
        return isInverse;
    }
}
