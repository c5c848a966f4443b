// Stand-in for the message bus client library: an Ember whose every call sends the message on as it is.
package lansaren.ember.bus.client.api;

import lansaren.anvil.message.*;
import lansaren.ember.message.risk.*;
import lansaren.ember.message.service.*;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.*;
import lansaren.ember.service.Ember;

public interface MessageSender extends Ember {

    /** Sends the message synchronously, so the caller may reuse it on return. */
    void send(Object message);

    @Override
    default void onBinaryMessage(BinaryMessage message) {
        send(message);
    }

    @Override
    default void onBondUpdate(BondUpdate message) {
        send(message);
    }

    @Override
    default void onCancelOrderRequest(OrderCancelRequest message) {
        send(message);
    }

    @Override
    default void onCfdUpdate(CfdUpdate message) {
        send(message);
    }

    @Override
    default void onCurrencyUpdate(CurrencyUpdate message) {
        send(message);
    }

    @Override
    default void onCustomInstrumentUpdate(CustomInstrumentUpdate message) {
        send(message);
    }

    @Override
    default void onDiscardOrderRequest(OrderDiscardRequest message) {
        send(message);
    }

    @Override
    default void onEquityUpdate(EquityUpdate message) {
        send(message);
    }

    @Override
    default void onEtfUpdate(EtfUpdate message) {
        send(message);
    }

    @Override
    default void onFutureUpdate(FutureUpdate message) {
        send(message);
    }

    @Override
    default void onIndexUpdate(IndexUpdate message) {
        send(message);
    }

    @Override
    default void onKillSwitchEvent(KillSwitchEvent message) {
        send(message);
    }

    @Override
    default void onKillSwitchRequest(KillSwitchRequest message) {
        send(message);
    }

    @Override
    default void onMassCancelOrderRequest(OrderMassCancelRequest message) {
        send(message);
    }

    @Override
    default void onMassOrderStatusRequest(OrderMassStatusRequest message) {
        send(message);
    }

    @Override
    default void onNewOrderRequest(OrderNewRequest message) {
        send(message);
    }

    @Override
    default void onNodeStatusEvent(NodeStatusEvent message) {
        send(message);
    }

    @Override
    default void onOptionUpdate(OptionUpdate message) {
        send(message);
    }

    @Override
    default void onOrderCancelEvent(OrderCancelEvent message) {
        send(message);
    }

    @Override
    default void onOrderCancelRejectEvent(OrderCancelRejectEvent message) {
        send(message);
    }

    @Override
    default void onOrderListRequest(OrderListRequest message) {
        send(message);
    }

    @Override
    default void onOrderNewEvent(OrderNewEvent message) {
        send(message);
    }

    @Override
    default void onOrderPendingCancelEvent(OrderPendingCancelEvent message) {
        send(message);
    }

    @Override
    default void onOrderPendingNewEvent(OrderPendingNewEvent message) {
        send(message);
    }

    @Override
    default void onOrderPendingReplaceEvent(OrderPendingReplaceEvent message) {
        send(message);
    }

    @Override
    default void onOrderRejectEvent(OrderRejectEvent message) {
        send(message);
    }

    @Override
    default void onOrderReplaceEvent(OrderReplaceEvent message) {
        send(message);
    }

    @Override
    default void onOrderReplaceRejectEvent(OrderReplaceRejectEvent message) {
        send(message);
    }

    @Override
    default void onOrderRestateEvent(OrderRestateEvent message) {
        send(message);
    }

    @Override
    default void onOrderStatusEvent(OrderStatusEvent message) {
        send(message);
    }

    @Override
    default void onOrderStatusRequest(OrderStatusRequest message) {
        send(message);
    }

    @Override
    default void onOrderTradeCancelEvent(OrderTradeCancelEvent message) {
        send(message);
    }

    @Override
    default void onOrderTradeCorrectEvent(OrderTradeCorrectEvent message) {
        send(message);
    }

    @Override
    default void onOrderTradeReportEvent(OrderTradeReportEvent message) {
        send(message);
    }

    @Override
    default void onPositionRequest(PositionRequest message) {
        send(message);
    }

    @Override
    default void onPositionReset(PositionResetRequest message) {
        send(message);
    }

    @Override
    default void onPositionSnapshot(PositionSnapshot message) {
        send(message);
    }

    @Override
    default void onReplaceOrderRequest(OrderReplaceRequest message) {
        send(message);
    }

    @Override
    default void onRiskTableSnapshotRequest(RiskTableSnapshotRequest message) {
        send(message);
    }

    @Override
    default void onRiskTableSnapshotResponse(RiskTableSnapshotResponse message) {
        send(message);
    }

    @Override
    default void onRiskUpdateRequest(RiskUpdateRequest message) {
        send(message);
    }

    @Override
    default void onRiskUpdateResponse(RiskUpdateResponse message) {
        send(message);
    }

    @Override
    default void onServiceKillSwitchRequest(ServiceKillSwitchRequest message) {
        send(message);
    }

    @Override
    default void onServiceListRequest(ServiceListRequest message) {
        send(message);
    }

    @Override
    default void onSessionStatusEvent(SessionStatusEvent message) {
        send(message);
    }

    @Override
    default void onShutdownRequest(ShutdownRequest message) {
        send(message);
    }

    @Override
    default void onShutdownResponse(ShutdownResponse message) {
        send(message);
    }

    @Override
    default void onSyntheticUpdate(SyntheticUpdate message) {
        send(message);
    }
}
