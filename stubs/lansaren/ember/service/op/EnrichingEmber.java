// Stand-in for the order service framework: an Ember that keeps order state and passes order requests and events to a handler.
package lansaren.ember.service.op;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.ember.message.risk.*;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.*;
import lansaren.ember.service.Ember;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

/** Order requests and events go through an enriching order processor to the handler; other messages are dropped. */
public final class EnrichingEmber implements Ember {

    private final EnrichingOrderProcessor<EnrichedOrder> processor;

    public EnrichingEmber(OrderMessageHandler handler) {
        this.processor = new EnrichingOrderProcessor<>(handler, EnrichedOrder::new, null, OrdersCacheSettings.makeDefault());
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest message) {
        processor.onNewOrderRequest(message);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest message) {
        processor.onCancelOrderRequest(message);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest message) {
        processor.onReplaceOrderRequest(message);
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest message) {
        processor.onOrderStatusRequest(message);
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest message) {
        processor.onMassCancelOrderRequest(message);
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest message) {
        processor.onMassOrderStatusRequest(message);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent message) {
        processor.onOrderPendingNewEvent(message);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent message) {
        processor.onOrderNewEvent(message);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent message) {
        processor.onOrderRejectEvent(message);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent message) {
        processor.onOrderPendingCancelEvent(message);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent message) {
        processor.onOrderCancelEvent(message);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent message) {
        processor.onOrderCancelRejectEvent(message);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent message) {
        processor.onOrderPendingReplaceEvent(message);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent message) {
        processor.onOrderReplaceEvent(message);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent message) {
        processor.onOrderReplaceRejectEvent(message);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent message) {
        processor.onOrderTradeReportEvent(message);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent message) {
        processor.onOrderTradeCancelEvent(message);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent message) {
        processor.onOrderTradeCorrectEvent(message);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent message) {
        processor.onOrderStatusEvent(message);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent message) {
        processor.onOrderRestateEvent(message);
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot message) {
    }

    @Override
    public void onPositionReset(PositionResetRequest message) {
    }

    @Override
    public void onBondUpdate(BondUpdate message) {
    }

    @Override
    public void onCfdUpdate(CfdUpdate message) {
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate message) {
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate message) {
    }

    @Override
    public void onEquityUpdate(EquityUpdate message) {
    }

    @Override
    public void onEtfUpdate(EtfUpdate message) {
    }

    @Override
    public void onFutureUpdate(FutureUpdate message) {
    }

    @Override
    public void onIndexUpdate(IndexUpdate message) {
    }

    @Override
    public void onOptionUpdate(OptionUpdate message) {
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate message) {
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest message) {
    }

    @Override
    public void onPositionRequest(PositionRequest message) {
    }

    @Override
    public void onKillSwitchRequest(KillSwitchRequest message) {
    }

    @Override
    public void onServiceListRequest(ServiceListRequest message) {
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest message) {
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest message) {
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse message) {
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse message) {
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent message) {
    }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest message) {
    }

    @Override
    public void onBinaryMessage(BinaryMessage message) {
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent message) {
    }

    @Override
    public void onShutdownRequest(ShutdownRequest message) {
    }

    @Override
    public void onShutdownResponse(ShutdownResponse message) {
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent message) {
    }
}
