/*
 * Forwards single-order requests and order events to one loader consumer, passing each message on
 * unchanged. Mass cancel and mass status requests are dropped. No filtering or copying happens
 * here; the loader receives the same instance the handler was given, and each handler method makes
 * exactly one loader call or none.
 */
package lansaren.ember.data.warehouse.processor;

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
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.OrderMessageHandler;

import java.util.function.Consumer;

public final class MessageDataProcessor implements OrderMessageHandler {

    /**
     * Every recorded message goes to this one consumer, so any filtering, such as a
     * DefaultMessageDataFilter, has to happen inside it.
     */
    private final Consumer<TradeApiMessage>     loader;

    public MessageDataProcessor(Consumer<TradeApiMessage> loader) {
        this.loader = loader;
    }

    @Override
    public void onNewOrderRequest(final OrderNewRequest request) {
        // New, replace and cancel requests are recorded along with events, so the loader sees both
        // directions of each order's traffic.
        this.loader.accept(request);
    }

    @Override
    public void onReplaceOrderRequest(final OrderReplaceRequest request) {
        this.loader.accept(request);
    }

    @Override
    public void onCancelOrderRequest(final OrderCancelRequest request) {
        this.loader.accept(request);
    }

    /**
     * Single-order status requests are recorded, unlike the mass variants below.
     */
    public void onOrderStatusRequest(final OrderStatusRequest request) {
        this.loader.accept(request);
    }

    public void onMassCancelOrderRequest(final OrderMassCancelRequest request) {
        // mass requests are not recorded
    }

    public void onMassOrderStatusRequest(final OrderMassStatusRequest request) {
        // mass requests are not recorded
    }


    @Override
    public void onOrderPendingNewEvent(final OrderPendingNewEvent event) {
        // Each event handler from here on passes its event straight through; the loader can tell
        // events apart only by the message's own type.
        this.loader.accept(event);
    }

    @Override
    public void onOrderNewEvent(final OrderNewEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderRejectEvent(final OrderRejectEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderPendingCancelEvent(final OrderPendingCancelEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderCancelEvent(final OrderCancelEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderCancelRejectEvent(final OrderCancelRejectEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(final OrderPendingReplaceEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderReplaceEvent(final OrderReplaceEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(final OrderReplaceRejectEvent event) {
        this.loader.accept(event);
    }

    /**
     * Trade report, trade cancel and trade correct events are the ones the TRADES inclusion keeps
     * when a DefaultMessageDataFilter is applied downstream.
     */
    @Override
    public void onOrderTradeReportEvent(final OrderTradeReportEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderTradeCancelEvent(final OrderTradeCancelEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(final OrderTradeCorrectEvent event) {
        this.loader.accept(event);
    }

    @Override
    public void onOrderStatusEvent(final OrderStatusEvent event) {
        this.loader.accept(event);
    }

    /**
     * Restate events are forwarded like all other events, and none is dropped.
     */
    @Override
    public void onOrderRestateEvent(final OrderRestateEvent event) {
        this.loader.accept(event);
    }

}
