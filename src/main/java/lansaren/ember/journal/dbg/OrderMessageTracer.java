/*
 * Rebuilds order state from a stream of trade messages and reports each handled message with the
 * order it touched to a callback. accept applies the filter, then SimpleOrderMessageDispatcher
 * sends events through OrderEventDispatcher and new, cancel and replace requests straight to
 * DummyOrderProcessor. Its event overrides let the base processor update the order first and then
 * call the callback, so the callback sees the state after the event. New requests carrying a
 * parent id are linked to their parent order, so traced orders form a tree through the parent and
 * children fields.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.OrderEventDispatcher;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.engine.TradingMessages;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.cache.TwoLevelOrdersCache;
import lansaren.ember.service.op.AlwaysAllocatingPool;
import lansaren.ember.service.op.FullOrderProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

class OrderMessageTracer implements Consumer<TradeApiMessage> {
    private final SimpleOrderMessageDispatcher<OrderMessageHandler> dispatcher;
    private final TracerCallback callback;
    /**
     * Messages rejected here never reach the processor, so they change no order state and produce
     * no trace.
     */
    private final Predicate<TradeApiMessage> filter;

    OrderMessageTracer(Predicate<TradeApiMessage> filter, TracerCallback callback, OrdersCacheSettings cacheSettings) {
        this.callback = callback;
        this.filter = filter;
        // DummyOrderProcessor is an inner class so its handlers can reach callback.
        this.dispatcher = new SimpleOrderMessageDispatcher<>(new DummyOrderProcessor(cacheSettings));
    }

    @Override
    public void accept(TradeApiMessage message) {
        if (filter.test(message))
            dispatcher.dispatch(message);
    }

    static class SimpleOrderMessageDispatcher<E extends OrderMessageHandler> extends OrderEventDispatcher<E> {

        SimpleOrderMessageDispatcher(E delegate) {
            super(delegate);
        }

        /**
         * Events are checked first; status requests and any other message types fall through every
         * branch and are dropped.
         */
        void dispatch(TradeApiMessage message) {
            if (message instanceof OrderEvent)
                super.dispatch((OrderEvent) message);
            else if (message instanceof OrderNewRequest)
                delegate.onNewOrderRequest((OrderNewRequest) message);
            else if (message instanceof OrderCancelRequest)
                delegate.onCancelOrderRequest((OrderCancelRequest) message);
            else if (message instanceof OrderReplaceRequest)
                delegate.onReplaceOrderRequest((OrderReplaceRequest) message);
        }
    }

    /**
     * parent stays null for orders without a found parent; children stays null until the first
     * child is linked.
     */
    public static class TraceableOrder extends Order {
        public TraceableOrder      parent;
        public List<TraceableOrder> children;
    }

    @FunctionalInterface
    public interface TracerCallback {
        /**
         * Called after the processor has handled the message, with the order it was applied to.
         */
        void trace(TradeApiMessage message, TraceableOrder order);
    }

    class DummyOrderProcessor extends FullOrderProcessor<TraceableOrder> {

        /**
         * The cache's pool allocates TraceableOrder instances, which gives the parent and children
         * fields to every order the processor creates.
         */
        DummyOrderProcessor(OrdersCacheSettings cacheSettings) {
            // The pool creates TraceableOrder instances, so the cache holds only that type.
            super(new TwoLevelOrdersCache<>(new AlwaysAllocatingPool<>(TraceableOrder::new), cacheSettings), null,
                    SystemEpochClock.INSTANCE, new TradingMessages(123));
        }

        @Override
        protected void handleNewOrderRequest(OrderNewRequest request, TraceableOrder order) {
            // The parent is found by the request's parent source id and parent order id. If it
            // isn't there, an error is printed and the order stays a root, but it is still traced.
            if (order.getParentOrderId() != null) {
                final TraceableOrder parent = find(request.getParentSourceId(), request.getParentOrderId());
                if (parent != null) {
                    order.parent = parent;
                    if (parent.children == null)
                        parent.children = new ArrayList<>();
                    parent.children.add(order);
                } else {
                    System.err.println("Unable to locate parent " + AlphanumericCodec.decode(order.getParentSourceId()) +
                            ":" + order.getParentOrderId() + " for order " + order);
                }
            }
            // Tracing comes after linking, so the callback already sees the parent and its
            // children.
            callback.trace(request, order);
        }

        @Override
        protected void handleCancelOrderRequest(OrderCancelRequest request, TraceableOrder order) {
            callback.trace(request, order);
        }

        @Override
        protected void handleReplaceOrderRequest(OrderReplaceRequest request, TraceableOrder order) {
            callback.trace(request, order);
        }

        @Override
        protected void handleOrderStatusRequest(TraceableOrder order, OrderStatusRequest request) {
            callback.trace(request, order);
        }

        @Override
        public boolean onOrderPendingNew(TraceableOrder order, OrderPendingNewEvent event) {
            // The same pattern holds for every event override: super updates the order, the
            // callback traces the result, and super's return value passes through unchanged.
            boolean result = super.onOrderPendingNew(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderNew(TraceableOrder order, OrderNewEvent event) {
            boolean result = super.onOrderNew(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderReject(TraceableOrder order, OrderRejectEvent event) {
            boolean result = super.onOrderReject(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderPendingCancel(TraceableOrder order, OrderPendingCancelEvent event) {
            boolean result = super.onOrderPendingCancel(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderCancel(TraceableOrder order, OrderCancelEvent event) {
            boolean result = super.onOrderCancel(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderCancelReject(TraceableOrder order, OrderCancelRejectEvent event) {
            boolean result = super.onOrderCancelReject(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderPendingReplace(TraceableOrder order, OrderPendingReplaceEvent event) {
            boolean result = super.onOrderPendingReplace(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderReplace(TraceableOrder order, OrderReplaceEvent event) {
            boolean result = super.onOrderReplace(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onOrderReplaceReject(TraceableOrder order, OrderReplaceRejectEvent event) {
            boolean result = super.onOrderReplaceReject(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onTradeReport(TraceableOrder order, OrderTradeReportEvent event) {
            boolean result = super.onTradeReport(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onTradeCancel(TraceableOrder order, OrderTradeCancelEvent event) {
            boolean result = super.onTradeCancel(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        public boolean onTradeCorrect(TraceableOrder order, OrderTradeCorrectEvent event) {
            boolean result = super.onTradeCorrect(order, event);
            callback.trace(event, order);
            return result;
        }

        @Override
        protected boolean onOrderStatus(TraceableOrder order, OrderStatusEvent event) {
            boolean result = super.onOrderStatus(order, event);
            callback.trace(event, order);
            return result;
        }

        /**
         * No destination gets an event service here, so any base processor path that asks for one
         * fails with UnsupportedOperationException.
         */
        protected OrderEventHandler getEventService(long destinationId) {
            throw new UnsupportedOperationException();
        }
    }
}
