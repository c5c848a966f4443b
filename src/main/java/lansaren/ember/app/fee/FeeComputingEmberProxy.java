/*
 * Wraps another Ember and forwards every call to it unchanged, except trade reports that arrive
 * without a commission. For those, the proxy picks a taker or maker rate from the fee schedule by
 * aggressor side. It then multiplies that rate by the fill's notional, or by quantity over price
 * when the schedule is inverse. A mutable incoming report is patched in place and restored after
 * the delegate call; any other report is copied into one scratch event that the proxy reuses. A
 * report that cannot be priced, or whose pricing throws, is forwarded exactly as received.
 */
package lansaren.ember.app.fee;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.KillSwitchRequest;
import lansaren.ember.message.risk.RiskTableSnapshotRequest;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CfdUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.message.trade.AggressorIndicator;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.message.trade.oms.OrderDiscardRequest;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionResetRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.Ember;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

/**
 * Proxy that fills in the commission of trade reports lacking one, using the fee schedule,
 * and passes everything else to the delegate unchanged.
 */
public final class FeeComputingEmberProxy implements Ember {
    private static final Log LOG = LogFactory.getLog(FeeComputingEmberProxy.class);

    /**
     * Receives every call, including repriced trade reports, and is expected to be non-null
     * because nothing checks it.
     */
    private final Ember                     delegate;
    /**
     * Supplies per-symbol taker and maker rates, the assume-taker flag used when a report has no
     * aggressor side, and the inverse flag that switches the commission formula.
     */
    private final FeeScheduleLookup               feeSchedule;
    /**
     * Scratch copy used only for reports that are not mutable; it is rewritten for each such
     * report, so a delegate keeping a reference would see it overwritten by the next one.
     */
    private final MutableOrderTradeReportEvent tradeReportEvent = new MutableOrderTradeReportEvent();

    public FeeComputingEmberProxy(Ember delegate, FeeScheduleLookup feeSchedule) {
        this.delegate = delegate;
        this.feeSchedule = feeSchedule;
    }

    /**
     * A commission is only added, never replaced: reports that already have one skip pricing
     * entirely.
     */
    @Override
    public void                 onOrderTradeReportEvent(OrderTradeReportEvent event) {
        if (!event.hasCommission()) {
            // Set just before the delegate is called, so the catch below can tell a pricing
            // failure, which is logged, from a delegate failure, which is rethrown.
            boolean forwarded = false;
            try {
                // A null fee schedule or a null symbol lookup failure lands here as an exception,
                // is logged, and the report is then forwarded without a commission.
                @Decimal long commission = computeCommission(event);
                // NULL means no side could be decided or no price and quantity pair was complete;
                // the report then goes to the plain forward at the end.
                if (!Decimal64Utils.isNull(commission)) {
                    forwarded = true;
                    // A mutable report is edited in place to avoid a copy, and must be put back
                    // after the delegate call, returned or thrown, because the caller still owns it.
                    if (event instanceof MutableOrderTradeReportEvent) {
                        MutableOrderTradeReportEvent e = (MutableOrderTradeReportEvent) event;

                        // Saved because the currency field is overwritten just below and must be
                        // restored once the delegate returns.
                        long originalCommissionCurrency = e.getCommissionCurrency();

                        e.setCommission(commission);
                        // Both branches write the same commission and currency values, so the
                        // delegate sees identical fields whichever path a report takes.
                        e.setCommissionCurrency(Long.MIN_VALUE);
                        try {
                            delegate.onOrderTradeReportEvent(e);
                        } finally {
                            // Return back to original state
                            e.setCommission(Decimal64Utils.NULL);
                            // Commission is reset to NULL rather than a saved value because this
                            // branch is entered only when the report had no commission.
                            e.setCommissionCurrency(originalCommissionCurrency);
                        }
                    } else {
                        // The copy keeps the caller's immutable report untouched; only the proxy's
                        // own scratch event gets the commission fields.
                        tradeReportEvent.reuse();
                        tradeReportEvent.copyFrom(event);

                        tradeReportEvent.setCommission(commission);
                        tradeReportEvent.setCommissionCurrency(Long.MIN_VALUE);

                        delegate.onOrderTradeReportEvent(tradeReportEvent);
                    }

                    // Without this return the report would reach the delegate a second time
                    // through the final forward.
                    return;
                }
            } catch (Exception e) {
                // A failure of the delegate is rethrown, as the report has reached it. A failure
                // computing the commission is logged; control falls through to the plain forward
                // below.
                if (forwarded)
                    throw e;
                // The exception is passed twice, once for its message in the text and once as the
                // attached throwable.
                LOG.error("Error computing commission: %s: %s").with(e.getMessage()).with(e);
            }
        }

        // Reached when the report already carried a commission, the computed commission was NULL,
        // or computing it threw.
        delegate.onOrderTradeReportEvent(event);
    }

    /**
     * When the order initiator is the aggressor, the taker rate is used; when the side is any
     * other non-null value, the maker rate is used.
     */
    @Decimal
    private long computeCommission(OrderTradeReportEvent event) {
        AggressorIndicator aggressorIndicator = event.getAggressorSide();

        // With no side on the report, the schedule's assume-taker flag decides between pricing as
        // taker and leaving the report unpriced.
        if (aggressorIndicator == null && feeSchedule.isAssumeTakerSide()) {
            aggressorIndicator = AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR;
        }

        if (aggressorIndicator != null) {
            @Decimal
            long feeRate;

            if (aggressorIndicator == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR)
                feeRate = feeSchedule.getTakerFee(event.getSymbol());
            else
                feeRate = feeSchedule.getMakerFee(event.getSymbol());

            return computeCommission(event, feeRate);
        }

        // No side and no taker assumption: NULL tells the caller to forward the report unchanged.
        return Decimal64Utils.NULL;
    }

    /**
     * Prefers the single fill's price and quantity and falls back to cumulative quantity and
     * average price; each pair is used only when both of its fields are present, else NULL.
     */
    @Decimal
    private long computeCommission(OrderTradeReportEvent event, @Decimal long feeRate) {
        // Individual fill
        if (event.hasTradePrice() && event.hasTradeQuantity()) {
            // Inverse example: quantity 1000 at price 50000 with rate 0.0005 gives 1000 / 50000 =
            // 0.02, times 0.0005 = 0.00001; linear example: price 100, quantity 2, rate 0.001
            // gives 0.2.
            if (feeSchedule.isInverse())
                return Decimal64Utils.multiply(
                        Decimal64Utils.divide(event.getTradeQuantity(), event.getTradePrice()),
                        feeRate
                );
            else
                return Decimal64Utils.multiply(event.getTradePrice(), event.getTradeQuantity(), feeRate);
        }

        // Weighted average
        if (event.hasCumulativeQuantity() && event.hasAveragePrice()) {
            // Same two formulas over the running totals, e.g. cumulative quantity 3 at average
            // price 10 with rate 0.01 gives 0.3 in linear mode, and 3 / 10 × 0.01 = 0.003 in
            // inverse mode.
            if (feeSchedule.isInverse())
                return Decimal64Utils.multiply(
                        Decimal64Utils.divide(event.getCumulativeQuantity(), event.getAveragePrice()),
                        feeRate
                );
            else
                return Decimal64Utils.multiply(event.getCumulativeQuantity(), event.getAveragePrice(), feeRate);
        }

        // Reached when neither pair is complete, so the caller forwards the report without a
        // commission.
        return Decimal64Utils.NULL;
    }

    /*
     * Delegate Requests / Events unmodified
     */

    @Override
    public void                 onNewOrderRequest(OrderNewRequest request) throws ServiceOverloadException {
        // Request methods that declare ServiceOverloadException let it propagate straight from the
        // delegate; the proxy adds no handling or retry.
        delegate.onNewOrderRequest(request);
    }

    @Override
    public void                 onCancelOrderRequest(OrderCancelRequest request) throws ServiceOverloadException {
        delegate.onCancelOrderRequest(request);
    }

    @Override
    public void                 onReplaceOrderRequest(OrderReplaceRequest request) throws ServiceOverloadException {
        delegate.onReplaceOrderRequest(request);
    }

    @Override
    public void                 onOrderStatusRequest(OrderStatusRequest request) throws ServiceOverloadException {
        delegate.onOrderStatusRequest(request);
    }

    @Override
    public void                 onMassCancelOrderRequest(OrderMassCancelRequest request) throws ServiceOverloadException {
        delegate.onMassCancelOrderRequest(request);
    }

    @Override
    public void                 onMassOrderStatusRequest(OrderMassStatusRequest request) throws ServiceOverloadException {
        delegate.onMassOrderStatusRequest(request);
    }

    @Override
    public void                 onPositionSnapshot(PositionSnapshot snapshot) throws ServiceOverloadException {
        delegate.onPositionSnapshot(snapshot);
    }

    @Override
    public void                 onPositionReset(PositionResetRequest request) throws ServiceOverloadException {
        delegate.onPositionReset(request);
    }

    /**
     * Instrument reference-data updates pass through as-is; none of them change the rates the fee
     * schedule returns through this class.
     */
    @Override
    public void                 onBondUpdate(BondUpdate update) {
        delegate.onBondUpdate(update);
    }

    @Override
    public void                 onCfdUpdate(CfdUpdate update) {
        delegate.onCfdUpdate(update);
    }

    @Override
    public void                 onCurrencyUpdate(CurrencyUpdate update) {
        delegate.onCurrencyUpdate(update);
    }

    @Override
    public void                 onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        delegate.onCustomInstrumentUpdate(update);
    }

    @Override
    public void                 onEquityUpdate(EquityUpdate update) {
        delegate.onEquityUpdate(update);
    }

    @Override
    public void                 onEtfUpdate(EtfUpdate update) {
        delegate.onEtfUpdate(update);
    }

    @Override
    public void                 onFutureUpdate(FutureUpdate update) {
        delegate.onFutureUpdate(update);
    }

    @Override
    public void                 onIndexUpdate(IndexUpdate update) {
        delegate.onIndexUpdate(update);
    }

    @Override
    public void                 onOptionUpdate(OptionUpdate update) {
        delegate.onOptionUpdate(update);
    }

    @Override
    public void                 onSyntheticUpdate(SyntheticUpdate update) {
        delegate.onSyntheticUpdate(update);
    }

    @Override
    public void                 onDiscardOrderRequest(OrderDiscardRequest request) {
        delegate.onDiscardOrderRequest(request);
    }

    /**
     * Order lifecycle events are forwarded untouched. Trade cancels and corrections are not
     * repriced, so any commission they carry is the sender's.
     */
    @Override
    public void                 onOrderPendingNewEvent(OrderPendingNewEvent event) {
        delegate.onOrderPendingNewEvent(event);
    }

    @Override
    public void                 onOrderNewEvent(OrderNewEvent event) {
        delegate.onOrderNewEvent(event);
    }

    @Override
    public void                 onOrderRejectEvent(OrderRejectEvent event) {
        delegate.onOrderRejectEvent(event);
    }

    @Override
    public void                 onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        delegate.onOrderPendingCancelEvent(event);
    }

    @Override
    public void                 onOrderCancelEvent(OrderCancelEvent event) {
        delegate.onOrderCancelEvent(event);
    }

    @Override
    public void                 onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        delegate.onOrderCancelRejectEvent(event);
    }

    @Override
    public void                 onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        delegate.onOrderPendingReplaceEvent(event);
    }

    @Override
    public void                 onOrderReplaceEvent(OrderReplaceEvent event) {
        delegate.onOrderReplaceEvent(event);
    }

    @Override
    public void                 onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        delegate.onOrderReplaceRejectEvent(event);
    }

    @Override
    public void                 onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        delegate.onOrderTradeCancelEvent(event);
    }

    @Override
    public void                 onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        delegate.onOrderTradeCorrectEvent(event);
    }

    @Override
    public void                 onOrderStatusEvent(OrderStatusEvent event) {
        delegate.onOrderStatusEvent(event);
    }

    @Override
    public void                 onOrderRestateEvent(OrderRestateEvent event) {
        delegate.onOrderRestateEvent(event);
    }

    /**
     * Position, kill-switch, service-list and risk messages are forwarded with no inspection.
     */
    @Override
    public void                 onPositionRequest(PositionRequest request) {
        delegate.onPositionRequest(request);
    }

    @Override
    public void                 onKillSwitchRequest(KillSwitchRequest request) {
        delegate.onKillSwitchRequest(request);
    }

    @Override
    public void                 onServiceListRequest(ServiceListRequest request) {
        delegate.onServiceListRequest(request);
    }

    @Override
    public void                 onRiskUpdateRequest(RiskUpdateRequest request) {
        delegate.onRiskUpdateRequest(request);
    }

    @Override
    public void                 onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
        delegate.onRiskTableSnapshotRequest(request);
    }

    @Override
    public void                 onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
        delegate.onRiskTableSnapshotResponse(response);
    }

    @Override
    public void                 onRiskUpdateResponse(RiskUpdateResponse response) {
        delegate.onRiskUpdateResponse(response);
    }

    @Override
    public void                 onKillSwitchEvent(KillSwitchEvent event) {
        delegate.onKillSwitchEvent(event);
    }

    @Override
    public void                 onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        delegate.onServiceKillSwitchRequest(request);
    }

    @Override
    public void                 onBinaryMessage(BinaryMessage msg) {
        delegate.onBinaryMessage(msg);
    }

    @Override
    public void                 onSessionStatusEvent(SessionStatusEvent event) {
        delegate.onSessionStatusEvent(event);
    }

    /**
     * Shutdown and node-status traffic is forwarded as-is, so the delegate alone decides how the
     * service stops.
     */
    @Override
    public void                 onShutdownRequest(ShutdownRequest request) {
        delegate.onShutdownRequest(request);
    }

    @Override
    public void                 onShutdownResponse(ShutdownResponse response) {
        delegate.onShutdownResponse(response);
    }

    @Override
    public void                 onNodeStatusEvent(NodeStatusEvent event) {
        delegate.onNodeStatusEvent(event);
    }
}
