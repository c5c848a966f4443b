// Stand-in for the order service framework: an order event handler that drops every request and event.
package lansaren.ember.service;

import lansaren.ember.message.trade.*;

public final class NoOpOrderMessageHandler implements OrderMessageHandler {

    public static final NoOpOrderMessageHandler INSTANCE = new NoOpOrderMessageHandler();

    private NoOpOrderMessageHandler() {
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
    }
}
