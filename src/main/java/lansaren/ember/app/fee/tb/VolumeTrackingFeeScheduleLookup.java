/*
 * Holds the taker and maker rates for one exchange, chosen from a tiered fee schedule by the
 * exchange's total trading volume. The constructor and each later updateTradingVolume call pick a
 * tier and store both rates in volatile fields. This lets a recalculating thread change the rates
 * while other threads read them. The side and inverse flags are read from the schedule on every
 * call.
 */
package lansaren.ember.app.fee.tb;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.app.fee.UpdatableFeeScheduleLookup;
import lansaren.ember.service.fees.FeeSchedule;
import lansaren.ember.service.fees.FeeScheduleEntry;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.List;

public class VolumeTrackingFeeScheduleLookup implements UpdatableFeeScheduleLookup {
    private static final Log LOGGER = LogFactory.getLog(FeeScheduleLookup.class);

    @Alphanumeric
    private final long          exchangeId;
    private final FeeSchedule   feeSchedule;

    @Decimal
    private volatile long       takerFee;
    @Decimal
    private volatile long       makerFee;

    VolumeTrackingFeeScheduleLookup(@Alphanumeric long exchangeId, FeeSchedule feeSchedule, double totalTradingVolume) {
        if (feeSchedule.getFees() == null || feeSchedule.getFees().size() == 0)
            throw new IllegalArgumentException("Fee schedule cannot be empty");

        this.exchangeId = exchangeId;
        this.feeSchedule = feeSchedule;
        updateTradingVolume(totalTradingVolume);
    }

    @Override
    public void updateTradingVolume(double totalTradingVolume) {
        FeeScheduleEntry feeScheduleEntry = findFeeScheduleEntry(totalTradingVolume);

        // Both rates are the chosen tier's fees divided by 100, so 0.25 becomes 0.0025.
        this.takerFee = Decimal64Utils.divideByInteger(feeScheduleEntry.getTakerFee(), 100);
        this.makerFee = Decimal64Utils.divideByInteger(feeScheduleEntry.getMakerFee(), 100);

        LOGGER.debug("Calculated 30-day trading volume for %s is %s. Commissions: taker=%s maker=%s")
                .withAlphanumeric(exchangeId)
                .with(totalTradingVolume)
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
        return feeSchedule.isAssumeTakerSide();
    }

    @Override
    public boolean isInverse() {
        return feeSchedule.isInverse();
    }

    /**
     * Tiers are scanned in list order. The first entry is the starting point, and its threshold is
     * never checked. Each later entry is taken while the volume is strictly above its threshold,
     * and the scan stops at the first entry where it is not. With thresholds 0, 1000 and 5000, a
     * volume of 3000 picks the 1000 tier, while exactly 1000 stays on the first.
     */
    private FeeScheduleEntry findFeeScheduleEntry(double totalTradingVolume) {
        List<FeeScheduleEntry> fees = feeSchedule.getFees();

        FeeScheduleEntry result;
        if(!fees.isEmpty()) {
            result = fees.get(0);
            for (int i = 1; i < fees.size(); i++) {
                FeeScheduleEntry feeScheduleEntry = fees.get(i);

                if (totalTradingVolume <= feeScheduleEntry.getTradingVolume())
                    break;
                result = feeScheduleEntry;
            }
        } else {
            // take 0 if not specified
            result = new FeeScheduleEntry();
            result.setMakerFee(Decimal64Utils.ZERO);
            result.setTakerFee(Decimal64Utils.ZERO);
        }
        return result;
    }
}
