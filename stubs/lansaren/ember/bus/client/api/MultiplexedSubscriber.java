// Stand-in for the message bus client library: hands each received message to a consumer; order event callbacks may be overridden.
package lansaren.ember.bus.client.api;

import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.OrderEventDispatcher;
import lansaren.ember.service.OrderEventHandler;

import java.util.function.Consumer;

public class MultiplexedSubscriber implements OrderEventHandler {

    private final Consumer<ApiMessage> consumer;
    private final OrderEventDispatcher<MultiplexedSubscriber> events = new OrderEventDispatcher<>(this);

    public MultiplexedSubscriber(Consumer<ApiMessage> consumer) {
        this.consumer = consumer;
    }

    /** Routes an order event to its callback and any other message to onMessage. */
    public void dispatch(Object message) {
        if (message instanceof OrderEvent)
            events.dispatch((OrderEvent) message);
        else if (message instanceof ApiMessage)
            onMessage((ApiMessage) message);
    }

    public void onMessage(ApiMessage message) {
        consumer.accept(message);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        onMessage(event);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        onMessage(event);
    }
}
