/*
 * Sits in front of another Ember and passes every call on to it, rewriting only trade reports
 * whose commission currency differs from the currency the traded pair is quoted in. At
 * construction it reads the instrument snapshot once and keeps the base and term currency of each
 * currency pair, keyed by symbol. When a trade report for one of those symbols arrives, the
 * commission is converted into the term currency, either by the trade price or through the pricing
 * service's main-currency rates. A copy carrying the new amount and currency then goes to the
 * delegate. Any report it cannot convert is forwarded unchanged.
 */
package lansaren.ember.app.fee;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.util.annotation.Alphanumeric;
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
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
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
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.api.CurrencyRate;
import lansaren.ember.service.price.api.PricingService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.CharSequenceToObjectMapQuick;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class FeeConvertingEmberProxy implements Ember {
    private static final Log LOG = LogFactory.getLog(FeeComputingEmberProxy.class);

    /**
     * Receives every call, including either the original or the rewritten trade report, but never
     * both for the same event.
     */
    private final Ember delegate;
    /**
     * Queried only when the commission is in neither currency of the pair, to get the rates for
     * converting through the main currency.
     */
    private final PricingService pricingService;
    /**
     * Built once in the constructor from the CurrencyUpdate entries of the snapshot and never
     * changed afterwards. Symbols of other instrument kinds are absent, so their trade reports are
     * always forwarded as they came.
     */
    private final CharSequenceToObjectMapQuick<CurrencyInfo> currencyInfo;

    /**
     * Base and term currency of one currency pair, as alphanumeric-encoded longs that are compared
     * directly with a trade report's commission currency.
     */
    private static final class CurrencyInfo {
        @Alphanumeric
        final long baseCurrency;
        
        @Alphanumeric
        final long termCurrency;

        CurrencyInfo(long baseCurrency, long termCurrency) {
            this.baseCurrency = baseCurrency;
            this.termCurrency = termCurrency;
        }
    }

    /**
     * Single outgoing event reused for every converted report, so converting allocates nothing per
     * trade; each conversion overwrites the previous contents.
     */
    private final MutableOrderTradeReportEvent tradeReportEvent = new MutableOrderTradeReportEvent();

    /**
     * The snapshot is read here to build currencyInfo and is not kept, so later instrument changes
     * do not reach the lookup.
     */
    public FeeConvertingEmberProxy(@Nonnull Ember delegate, @Nonnull PricingService pricingService,
                                   @Nonnull InstrumentSnapshot instrumentSnapshot)
    {
        this.delegate = delegate;
        this.pricingService = pricingService;
        this.currencyInfo = collectCurrencyInfo(instrumentSnapshot);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        // Missing data, a failed conversion or an exception in the conversion all end in
        // forwarding the original event unchanged.
        if (event.hasCommission() && event.hasCommissionCurrency()) {
            boolean forwarded = false;
            try {
                // Lookup by the trade's symbol; only currency pairs taken from the snapshot yield
                // an entry, and any other symbol falls through to the original event.
                final CurrencyInfo instrument = currencyInfo.get(event.getSymbol(), null);
                
                if (instrument != null) {
                    // Safe to read here because hasCommission and hasCommissionCurrency were both
                    // checked above.
                    @Decimal long commission = event.getCommission();
                    @Alphanumeric long commissionCurrency = event.getCommissionCurrency();
                    // The target currency of any conversion is the pair's term currency.
                    @Alphanumeric long quotedCurrency = instrument.termCurrency;

                    // A term currency of Long.MIN_VALUE skips conversion, and a commission already
                    // in the term currency needs none; both cases forward the original event
                    // below.
                    if (quotedCurrency != Long.MIN_VALUE && quotedCurrency != commissionCurrency) {
                        @Decimal long converted = Decimal64Utils.NULL;

                        // Commission in the base currency: one unit of base costs the trade price
                        // in term currency, so a commission of 2 on a pair traded at 1.25 becomes
                        // 2.5.
                        if (instrument.baseCurrency == commissionCurrency) {
                            converted = Decimal64Utils.multiply(commission, event.getTradePrice());
                        } else {

                            // use main currency as intermediate
                            final CurrencyRate rate1 = pricingService.getCurrencyRate(commissionCurrency);
                            // The amount goes into the main currency with the commission
                            // currency's rate and back out with the term currency's rate; if
                            // either rate is missing, converted stays NULL.
                            final CurrencyRate rate2 = pricingService.getCurrencyRate(quotedCurrency);

                            if (rate1 != null && rate2 != null) {
                                converted = rate2.fromMainCurrency(rate1.toMainCurrency(commission));
                            }
                        }

                        // NULL means no conversion path succeeded, so control leaves the try block
                        // and the original event is forwarded.
                        if (!Decimal64Utils.isNull(converted)) {
                            // Set before calling report so the catch block can tell an exception
                            // thrown by the delegate from one thrown during conversion.
                            forwarded = true;
                            report(event, converted, quotedCurrency);
                            // Returning here keeps the delegate from also receiving the original
                            // event.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure of the delegate is rethrown, as the converted report has reached it.
                // A conversion error must not drop the trade report. It is logged and control
                // falls through to forwarding the original.
                if (forwarded)
                    throw e;
                // The error is logged with the exception's message and the exception itself before
                // the original report is passed on.
                LOG.error("Error computing commission: %s: %s").with(e.getMessage()).with(e);
            }
        }

        // use original event
        delegate.onOrderTradeReportEvent(event);
    }

    /**
     * Builds the converted report in the shared tradeReportEvent: reuse clears it, copyFrom takes
     * the fields of the original, and only the commission and its currency are then overwritten.
     * Setting the commission before copyFrom would let the copied original value replace it.
     */
    private void report(OrderTradeReportEvent event, @Decimal long commission, @Alphanumeric long commissionCurrency) {
        tradeReportEvent.reuse();
        tradeReportEvent.copyFrom(event);
        tradeReportEvent.setCommission(commission);
        tradeReportEvent.setCommissionCurrency(commissionCurrency);
        delegate.onOrderTradeReportEvent(tradeReportEvent);
    }

    /**
     * Order requests go straight to the delegate, and a ServiceOverloadException it throws reaches
     * the caller unchanged.
     */
    @Override
    public void onNewOrderRequest(OrderNewRequest request) throws ServiceOverloadException {
        delegate.onNewOrderRequest(request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) throws ServiceOverloadException {
        delegate.onCancelOrderRequest(request);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) throws ServiceOverloadException {
        delegate.onReplaceOrderRequest(request);
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) throws ServiceOverloadException {
        delegate.onOrderStatusRequest(request);
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest request) throws ServiceOverloadException {
        delegate.onMassCancelOrderRequest(request);
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) throws ServiceOverloadException {
        delegate.onMassOrderStatusRequest(request);
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot snapshot) throws ServiceOverloadException {
        delegate.onPositionSnapshot(snapshot);
    }

    @Override
    public void onPositionReset(PositionResetRequest request) throws ServiceOverloadException {
        delegate.onPositionReset(request);
    }

    /**
     * Instrument updates are only forwarded and never touch currencyInfo, so a pair added or
     * changed after construction keeps its old entry or has none.
     */
    @Override
    public void onBondUpdate(BondUpdate update) {
        delegate.onBondUpdate(update);
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        delegate.onCfdUpdate(update);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        delegate.onCurrencyUpdate(update);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        delegate.onCustomInstrumentUpdate(update);
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        delegate.onEquityUpdate(update);
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        delegate.onEtfUpdate(update);
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        delegate.onFutureUpdate(update);
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        delegate.onIndexUpdate(update);
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        delegate.onOptionUpdate(update);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        delegate.onSyntheticUpdate(update);
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest request) {
        delegate.onDiscardOrderRequest(request);
    }

    /**
     * Order lifecycle events other than trade reports pass through unchanged, including trade
     * cancels and corrections, whose commissions are left in their original currency.
     */
    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        delegate.onOrderPendingNewEvent(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        delegate.onOrderNewEvent(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        delegate.onOrderRejectEvent(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        delegate.onOrderPendingCancelEvent(event);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        delegate.onOrderCancelEvent(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        delegate.onOrderCancelRejectEvent(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        delegate.onOrderPendingReplaceEvent(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        delegate.onOrderReplaceEvent(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        delegate.onOrderReplaceRejectEvent(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        delegate.onOrderTradeCancelEvent(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        delegate.onOrderTradeCorrectEvent(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        delegate.onOrderStatusEvent(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        delegate.onOrderRestateEvent(event);
    }

    @Override
    public void onPositionRequest(PositionRequest request) {
        delegate.onPositionRequest(request);
    }

    /**
     * Risk, service and kill-switch messages pass through unchanged.
     */
    @Override
    public void onKillSwitchRequest(KillSwitchRequest request) {
        delegate.onKillSwitchRequest(request);
    }

    @Override
    public void onServiceListRequest(ServiceListRequest request) {
        delegate.onServiceListRequest(request);
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest request) {
        delegate.onRiskUpdateRequest(request);
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
        delegate.onRiskTableSnapshotRequest(request);
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
        delegate.onRiskTableSnapshotResponse(response);
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse response) {
        delegate.onRiskUpdateResponse(response);
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
        delegate.onKillSwitchEvent(event);
    }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        delegate.onServiceKillSwitchRequest(request);
    }

    @Override
    public void onBinaryMessage(BinaryMessage msg) {
        delegate.onBinaryMessage(msg);
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
        delegate.onSessionStatusEvent(event);
    }

    /**
     * Shutdown and node status messages are forwarded with no handling of their own.
     */
    @Override
    public void onShutdownRequest(ShutdownRequest request) {
        delegate.onShutdownRequest(request);
    }

    @Override
    public void onShutdownResponse(ShutdownResponse response) {
        delegate.onShutdownResponse(response);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        delegate.onNodeStatusEvent(event);
    }

    /**
     * Walks the snapshot once and keeps only CurrencyUpdate entries, keyed by the symbol as a
     * String; getCurrency supplies the term currency and getBaseCurrency the base.
     */
    private static CharSequenceToObjectMapQuick<CurrencyInfo> collectCurrencyInfo(InstrumentSnapshot instrumentSnapshot) {
        final CharSequenceToObjectMapQuick<CurrencyInfo> result = new CharSequenceToObjectMapQuick<>();

        instrumentSnapshot.forEach((Consumer<InstrumentUpdate>) instrument -> {
            if (instrument instanceof CurrencyUpdate) {
                final CurrencyUpdate currency = (CurrencyUpdate) instrument;
                result.put(
                    currency.getSymbol().toString(),
                    new CurrencyInfo(currency.getBaseCurrency(), currency.getCurrency())
                );
            }
        });

        return result;
    }
}
