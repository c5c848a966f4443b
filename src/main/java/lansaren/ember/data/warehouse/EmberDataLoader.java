/*
 * Receives order requests and order lifecycle events as an Ember handler and passes each one to
 * two sinks in turn: a handler that forwards trade messages to the message loader, and a
 * WarehouseOrderProcessor that feeds the order loader. The raw flag chosen at construction decides
 * where the single MessageDataProcessor sits: it is either called directly from every forwarding
 * method, or handed to the order processor while the direct slot holds a no-op. Every forwarding
 * method calls the message side before the order side. Position, risk, instrument, kill-switch,
 * service, shutdown, node, session and binary callbacks, along with status, discard and mass
 * requests, have empty bodies, so those messages reach neither loader.
 */
package lansaren.ember.data.warehouse;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.ember.data.warehouse.processor.MessageDataProcessor;
import lansaren.ember.data.warehouse.processor.WarehouseOrderProcessor;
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
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderListRequest;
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
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.message.trade.oms.OrderDiscardRequest;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionResetRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.Ember;
import lansaren.ember.service.NoOpOrderMessageHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.warehouse.api.message.OrderData;

import java.util.function.Consumer;

final class EmberDataLoader implements Ember {

    /**
     * Holds either the MessageDataProcessor (raw mode) or the shared no-op handler; each
     * forwarding method calls it first, so in non-raw mode that first call does nothing.
     */
    private final OrderMessageHandler messageProcessor;
    /**
     * Always called second in each forwarding method; in non-raw mode it is also built with the
     * MessageDataProcessor, so message output then goes only through this object.
     */
    private final WarehouseOrderProcessor orderProcessor;

    public EmberDataLoader(Consumer<TradeApiMessage> messageLoader, Consumer<OrderData> orderLoader,
                           OrderRouter orderRouter, OrdersCacheSettings ordersCacheSettings, boolean raw, boolean storeCustomAttributes) {
        // Only one MessageDataProcessor is created, and the two lines below place it in exactly
        // one of the two slots, while the other slot gets the no-op.
        final MessageDataProcessor messageProcessor = new MessageDataProcessor(messageLoader);
        // raw=true sends each callback straight to the message loader through this processor;
        // raw=false makes this slot a no-op.
        this.messageProcessor = raw ? messageProcessor : NoOpOrderMessageHandler.INSTANCE;
        // Mirrors the choice above: the order processor gets the no-op when raw is true, and the
        // real message processor otherwise, so raw=false builds
        // WarehouseOrderProcessor(orderLoader, messageProcessor, orderRouter, ...).
        this.orderProcessor = new WarehouseOrderProcessor(
                orderLoader,
                raw ? NoOpOrderMessageHandler.INSTANCE : messageProcessor,
                orderRouter, ordersCacheSettings, storeCustomAttributes);
    }

    /**
     * Requests follow the same two-step pattern as the events below; a ServiceOverloadException
     * thrown by the message side propagates before the order side is reached, so the order
     * processor never sees that request.
     */
    @Override
    public void onNewOrderRequest(OrderNewRequest request) throws ServiceOverloadException {
        messageProcessor.onNewOrderRequest(request);
        orderProcessor.onNewOrderRequest(request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) throws ServiceOverloadException {
        messageProcessor.onCancelOrderRequest(request);
        orderProcessor.onCancelOrderRequest(request);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) throws ServiceOverloadException {
        messageProcessor.onReplaceOrderRequest(request);
        orderProcessor.onReplaceOrderRequest(request);
    }

    /**
     * Forwards an order list the same way as single requests: message side first, then order side.
     */
    public void onOrderListRequest(OrderListRequest request) {
        messageProcessor.onOrderListRequest(request);
        orderProcessor.onOrderListRequest(request);
    }

    /**
     * This handler and the five request and position handlers after it are empty, so neither
     * loader receives status, discard, mass, position, snapshot or reset traffic.
     */
    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) throws ServiceOverloadException {
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest request) {
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest request) {
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) throws ServiceOverloadException {
    }

    @Override
    public void onPositionRequest(PositionRequest request) {
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot snapshot) {
    }

    @Override
    public void onPositionReset(PositionResetRequest request) throws ServiceOverloadException {
    }

    /**
     * Each event object is passed unchanged to both sinks; if the first call throws an unchecked
     * exception, the second is skipped.
     */
    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        messageProcessor.onOrderPendingNewEvent(event);
        orderProcessor.onOrderPendingNewEvent(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        messageProcessor.onOrderNewEvent(event);
        orderProcessor.onOrderNewEvent(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        messageProcessor.onOrderRejectEvent(event);
        orderProcessor.onOrderRejectEvent(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        messageProcessor.onOrderPendingCancelEvent(event);
        orderProcessor.onOrderPendingCancelEvent(event);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        messageProcessor.onOrderCancelEvent(event);
        orderProcessor.onOrderCancelEvent(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        messageProcessor.onOrderCancelRejectEvent(event);
        orderProcessor.onOrderCancelRejectEvent(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        messageProcessor.onOrderPendingReplaceEvent(event);
        orderProcessor.onOrderPendingReplaceEvent(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        messageProcessor.onOrderReplaceEvent(event);
        orderProcessor.onOrderReplaceEvent(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        messageProcessor.onOrderReplaceRejectEvent(event);
        orderProcessor.onOrderReplaceRejectEvent(event);
    }

    /**
     * Trade report, trade cancel and trade correct events use the same order, so a fill reaches
     * the order processor only after the message side has handled it.
     */
    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        messageProcessor.onOrderTradeReportEvent(event);
        orderProcessor.onOrderTradeReportEvent(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        messageProcessor.onOrderTradeCancelEvent(event);
        orderProcessor.onOrderTradeCancelEvent(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        messageProcessor.onOrderTradeCorrectEvent(event);
        orderProcessor.onOrderTradeCorrectEvent(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        messageProcessor.onOrderStatusEvent(event);
        orderProcessor.onOrderStatusEvent(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        messageProcessor.onOrderRestateEvent(event);
        orderProcessor.onOrderRestateEvent(event);
    }

    /**
     * Infrastructure callbacks from here on are empty; node status, binary payloads and shutdown
     * requests and responses are accepted and dropped.
     */
    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
    }

    @Override
    public void onBinaryMessage(BinaryMessage msg) {
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
    }

    @Override
    public void onShutdownResponse(ShutdownResponse response) {
    }

    /**
     * All ten security-master update handlers do nothing, so this class loads no instrument
     * updates.
     */
    @Override
    public void onBondUpdate(BondUpdate update) {
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
    }

    /**
     * Kill-switch, service-list, risk update and risk snapshot messages are ignored in the same
     * way.
     */
    @Override
    public void onKillSwitchRequest(KillSwitchRequest request) {
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
    }

    @Override
    public void onServiceListRequest(ServiceListRequest request) {
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest request) {
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse response) {
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
    }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
    }

    /**
     * Session status changes are dropped as well, so this loader records nothing when a session's
     * state changes.
     */
    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
    }
}
