/*
 * Rebuilds one position's size, average price, per-unit realized PnL and commission from order
 * submissions and trade reports, and lets snapshots replace or shift those values. The constructor
 * reads instrument metadata once: inverse quoting, contract multiplier and FX term currency. These
 * shape every later trade price, quantity and PnL. A trade report runs through onOrderEvent, then
 * getTradePositionEffect for a signed quantity, then updateAllTimePosition. Realized PnL is stored
 * per unit and scaled by the multiplier only when read or exported. An order sits in activeOrders
 * from submission until a final event removes it, and its commission is added at that point.
 */
package lansaren.ember.tools.positionfix;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.oms.MutablePositionSnapshot;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.data.ExtendedInstrumentInfo;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.position.ConstProjectionPath;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

class SimplifiedPosition {
    @Decimal private long actualPositionSize = Decimal64Utils.ZERO;
    @Decimal private long avgPositionPrice = Decimal64Utils.ZERO;
    @Decimal private long realizedPnL = Decimal64Utils.ZERO;

    /**
     * NULL rather than zero marks that no commission was seen yet; the first positive commission
     * replaces it and later ones are added.
     */
    @Decimal private long totalCommission = Decimal64Utils.NULL;

    /**
     * Holds orders that were submitted and are not yet final; commission is collected only for
     * orders listed here.
     */
    protected final List<Order> activeOrders = new ArrayList<>(128);

    private final ConstProjectionPath path;

    private final boolean isInverse;
    @Decimal private final long multiplier;

    /**
     * Holds the instrument currency for FX instruments, otherwise Long.MIN_VALUE, which turns off
     * the term-currency conversions.
     */
    @Alphanumeric
    private final long instrumentTermCurrency;

    // Flag indicating that this position has been adjusted during position correction
    private boolean isCorrected;

    SimplifiedPosition(@Nonnull ConstProjectionPath path, EngineSecurityMetadataService smp) {
        this.path = path;

        // A null lookup result gives a non-inverse contract, multiplier ONE and no term currency.
        ExtendedInstrumentInfo instrument = smp.get(getPositionSymbol());
        this.isInverse = isInverseContract(instrument);
        this.multiplier = getContractMultiplier(instrument);
        this.instrumentTermCurrency = getTermCurrency(instrument);
    }

    public ConstProjectionPath getProjectionPath() {
        return path;
    }

    public CharSequence getPositionSymbol() {
        return path.getLastProjectionValue();
    }

    /**
     * Accepts every order; the OrderEvent overload does the actual filtering.
     */
    private boolean isPositionEffectCounted(Order order) {
        return true;
    }

    public void onPositionSnapshot(PositionSnapshot snapshot) {
        // Cleared first, so only a markCorrected call after this snapshot flags the position
        // again.
        this.isCorrected = false;
        resetOnSnapshot(
                snapshot.isRelative(),
                snapshot.getSize(),
                snapshot.getAverageCost(),
                snapshot.getRealizedPnL());
    }

    boolean isCorrected() {
        return isCorrected;
    }

    public void markCorrected() {
        this.isCorrected = true;
    }

    public void onOrderSubmitted(@Nonnull Order order) {
        if (isPositionEffectCounted(order))
            activeOrders.add(order);
    }

    public void onOrderEvent(@Nonnull Order order, @Nonnull OrderEvent event) {
        if (!isPositionEffectCounted(order) || !isPositionEffectCounted(event))
            return;

        // The finally block still removes a final order and books its commission when trade
        // handling throws.
        try {
            if (event instanceof OrderTradeReportEvent) {
                OrderTradeReportEvent tradeEvent = (OrderTradeReportEvent)event;

                @Decimal long positionEffect = getTradePositionEffect(order, tradeEvent);
                updateAllTimePosition(tradeEvent, positionEffect);
            }
        } finally {
            // remove succeeds only while the order is still listed, so a repeated final event
            // cannot add the same commission twice.
            if (order.isFinal() && activeOrders.remove(order)) {
                @Decimal long orderCommission = order.getTotalCommission();

                // Zero and negative commissions are skipped.
                if (Decimal64Utils.isPositive(orderCommission))
                    totalCommission = (Decimal64Utils.isNull(totalCommission)) ? orderCommission : Decimal64Utils.add(totalCommission, orderCommission);
            }
        }
    }

    private boolean isPositionEffectCounted(OrderEvent event) {
        // Non-synthetic events always count; synthetic ones count only when their symbol equals
        // this position's symbol.
        return event.getInstrumentType() != InstrumentType.SYNTHETIC ||
                CharSequenceUtil.equals(event.getSymbol(), getPositionSymbol());
    }

    protected void updateAllTimePosition(OrderTradeReportEvent tradeEvent, @Decimal long positionEffect) {
        @Decimal long tradePrice = getTradePrice(tradeEvent);

        // When the position is flat, the trade opens it at the trade price.
        if (Decimal64Utils.isZero(actualPositionSize)) {
            actualPositionSize = positionEffect;
            avgPositionPrice = tradePrice;
        } else if (Decimal64Utils.isPositive(actualPositionSize) == Decimal64Utils.isPositive(positionEffect)) {
            // same direction => increase size and update avg price
            @Decimal long positionCost = Decimal64Utils.add(
                    Decimal64Utils.multiply(actualPositionSize, avgPositionPrice),
                    Decimal64Utils.multiply(positionEffect, tradePrice)
            );

            actualPositionSize = Decimal64Utils.add(actualPositionSize, positionEffect);
            avgPositionPrice = Decimal64Utils.divide(positionCost, actualPositionSize);
        } else {
            // The trade is larger than the position, so it closes all of it and opens the other
            // side. Example: long 10 at 100, then sell 15 at 120, realizes 10 × 20 = 200 and
            // leaves −5 at 120.
            if (Decimal64Utils.isLess(Decimal64Utils.abs(actualPositionSize), Decimal64Utils.abs(positionEffect))) {
                realizedPnL = Decimal64Utils.add(
                        realizedPnL,
                        getRealizedPnlEffect(actualPositionSize, avgPositionPrice, tradePrice)
                );
                actualPositionSize = Decimal64Utils.add(actualPositionSize, positionEffect);
                avgPositionPrice = tradePrice;
            } else {
                // Partial or exact close, keeping the average price. Example: long 10 at 100, then
                // sell 4 at 120, gives a closed size of 4, PnL += 80 and size 6. For a short of
                // −10 at 100, buying 4 at 90 gives −4 × (90 − 100) = 40.
                @Decimal long positionSizeClosed = Decimal64Utils.negate(positionEffect);
                realizedPnL = Decimal64Utils.add(
                        realizedPnL,
                        getRealizedPnlEffect(positionSizeClosed, avgPositionPrice, tradePrice)
                );
                actualPositionSize = Decimal64Utils.add(actualPositionSize, positionEffect);

                // A full close zeroes the average price, so the next trade takes the flat branch.
                if (Decimal64Utils.isZero(actualPositionSize)) {
                    avgPositionPrice = Decimal64Utils.ZERO;
                }
            }
        }
    }

    @Decimal
    private long getRealizedPnlEffect(@Decimal long positionSize, @Decimal long entryPrice, @Decimal long exitPrice) {
        // The size sign makes short positions gain when the price falls. Inverse prices are
        // already reciprocals, so the sign is flipped. Example: long 1 with entry 1/100 and exit
        // 1/200 gives −0.005, negated to 0.005.
        long realizedPnlEffect = Decimal64Utils.multiply(positionSize, Decimal64Utils.subtract(exitPrice, entryPrice));
        if (isInverse)
            realizedPnlEffect = Decimal64Utils.negate(realizedPnlEffect);
        return realizedPnlEffect;
    }

    @Decimal
    private long getTradePositionEffect(Order order, OrderTradeReportEvent event) {
        if (order.getInstrumentType() == InstrumentType.SYNTHETIC) {
            // Synthetic orders take their sign from the event's side and skip the FX conversion.
            return event.getSide() == Side.BUY ? event.getTradeQuantity() : Decimal64Utils.negate(event.getTradeQuantity());
        }

        long positionEffect = getTradePositionEffect(order, event.getTradeQuantity(), getTradePrice(event));

        assert !Decimal64Utils.isNull(positionEffect) : "Could not compute position effect for trade event";

        // Non-synthetic trades take their sign from the order's side, after the FX term-currency
        // flip.
        return isBuyOrder(order) ? positionEffect : Decimal64Utils.negate(positionEffect);
    }

    @Decimal
    private long getTradePrice(OrderTradeReportEvent event) {
        if (isInverse) {
            // compute inverse price
            return Decimal64Utils.divide(Decimal64Utils.ONE, event.getTradePrice());
        } else {
            return event.getTradePrice();
        }
    }

    @Decimal
    public long getRealizedPnL() {
        // Example: a per-unit PnL of 40 with multiplier 50 returns 2000.
        return Decimal64Utils.multiply(realizedPnL, multiplier);
    }

    @Decimal
    public long getActualSize() {
        return actualPositionSize;
    }

    @Decimal
    public long getAverageCost() {
        return avgPositionPrice;
    }

    @Decimal
    private long getTradePositionEffect(Order order, @Decimal long tradeSize, @Decimal long tradePrice) {
        // An FX order in the term currency carries a term amount, which is divided by the price to
        // get base units. Example: 1,000,000 at 1.25 becomes 800,000.
        if (order.getInstrumentType() == InstrumentType.FX && instrumentTermCurrency != Long.MIN_VALUE && order.getCurrency() == instrumentTermCurrency)
            tradeSize = Decimal64Utils.divide(tradeSize, tradePrice);
        return tradeSize;
    }

    private boolean isBuyOrder(Order order) {
        boolean buyOrder = order.getSide() == Side.BUY;

        // Buying the term currency means selling the base, so the side is inverted.
        if (order.getInstrumentType() == InstrumentType.FX && instrumentTermCurrency != Long.MIN_VALUE && order.getCurrency() == instrumentTermCurrency)
            buyOrder = !buyOrder;

        return buyOrder;
    }

    @Alphanumeric
    private static long getTermCurrency(ExtendedInstrumentInfo instrument) {
        return instrument != null && instrument.getInstrumentType() == InstrumentType.FX ?
                instrument.getCurrency() :
                Long.MIN_VALUE;
    }

    private static boolean isInverseContract(ExtendedInstrumentInfo instrument) {
        return instrument != null && instrument.isInverseQuoted();
    }

    @Decimal
    private static long getContractMultiplier(ExtendedInstrumentInfo instrument) {
        long multiplier;

        // A NULL multiplier counts the same as a missing instrument and gives ONE.
        if (instrument != null && !Decimal64Utils.isNull(multiplier = instrument.getMultiplier()))
            return multiplier;
        else
            return Decimal64Utils.ONE;
    }

    /**
     * A NaN field leaves that value unchanged. A relative snapshot adds each field to the current
     * value, including average cost, while an absolute one replaces it. The snapshot's PnL is
     * scaled by the multiplier, as toPositionSnapshot writes it, and is kept per unit.
     */
    private void resetOnSnapshot(boolean isRelativeAdjustment, @Decimal long size, @Decimal long averageCost, @Decimal long realizedPnL) {
        if (!Decimal64Utils.isNaN(size))
            this.actualPositionSize =
                    isRelativeAdjustment ? Decimal64Utils.add(this.actualPositionSize, size) : size;

        if (!Decimal64Utils.isNaN(averageCost))
            this.avgPositionPrice =
                    isRelativeAdjustment ? Decimal64Utils.add(this.avgPositionPrice, averageCost) : averageCost;

        if (!Decimal64Utils.isNaN(realizedPnL)) {
            // Example: a snapshot PnL of 2000 with multiplier 50 is stored as 40.
            realizedPnL = Decimal64Utils.divide(realizedPnL, multiplier);
            this.realizedPnL =
                    isRelativeAdjustment ? Decimal64Utils.add(this.realizedPnL, realizedPnL) : realizedPnL;
        }
    }

    MutablePositionSnapshot toPositionSnapshot() {
        MutablePositionSnapshot result = new MutablePositionSnapshot();
        // Always absolute, so feeding the result back into onPositionSnapshot replaces values
        // instead of adding to them.
        result.setRelative(false);
        result.setProjectionPath(path.toString());
        result.setTimestamp(System.currentTimeMillis());
        result.setSize(actualPositionSize);
        result.setRealizedPnL(getRealizedPnL());
        result.setAverageCost(avgPositionPrice);
        return result;
    }

    @Override
    public String toString() {
        // Prints the per-unit realized PnL, not the multiplied value found in toPositionSnapshot.
        return new AsciiStringBuilder().append(path)
                .append(" = ").appendDecimal64(actualPositionSize)
                .append(", ").appendDecimal64(realizedPnL)
                .append(", ").appendDecimal64(avgPositionPrice).toString();
    }
}
