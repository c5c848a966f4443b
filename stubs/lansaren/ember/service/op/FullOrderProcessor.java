// Stand-in for the order service framework: keeps the state of orders from their requests and events.
package lansaren.ember.service.op;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.engine.TradingMessages;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.TwoLevelOrdersCache;

/**
 * Orders are found by (source, order id) for requests and by (event destination, order id) for events. Each
 * request or event first changes the order, then reaches the matching handle/after hook; an order that turns
 * final moves to the inactive level of the cache within the on-method that made it final.
 */
public abstract class FullOrderProcessor<T extends Order> implements OrderMessageHandler {

    protected final TwoLevelOrdersCache<T> cache;
    protected final OrderRouter router;
    protected final EpochClock clock;
    protected final TradingMessages messages;
    private final Factory<OrderEntryReq> entryFactory;

    public FullOrderProcessor(TwoLevelOrdersCache<T> cache, OrderRouter router, EpochClock clock, TradingMessages messages) {
        this(cache, OrderEntryReq::new, router, clock, messages);
    }

    FullOrderProcessor(TwoLevelOrdersCache<T> cache, Factory<OrderEntryReq> entryFactory, OrderRouter router,
                       EpochClock clock, TradingMessages messages) {
        this.cache = cache;
        this.entryFactory = entryFactory;
        this.router = router;
        this.clock = clock;
        this.messages = messages;
    }

    public T find(long sourceId, CharSequence orderId) {
        return cache.get(sourceId, orderId);
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
        if (!request.hasOrderId() || find(request.getSourceId(), request.getOrderId()) != null) {
            handleUnknownOrder(request);
            return;
        }
        final T order = cache.create();
        order.clear();
        order.onSubmit(request, entryFactory.create().copyFromSubmit(order, request), clock.time());
        if (router != null)
            order.setDestination(router.getServiceId(request, order));
        initOrder(order, request);
        cache.put(request.getSourceId(), request.getOrderId(), order);
        handleNewOrderRequest(request, order);
    }

    /** Called once the order is filled from its request, before it is cached. */
    protected void initOrder(T order, OrderNewRequest request) {
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        final T order = find(request.getSourceId(), request.getOrderId());
        if (order == null) {
            handleUnknownOrder(request);
        } else {
            if (!order.isFinal())
                order.onCancelRequest();
            handleCancelOrderRequest(request, order);
        }
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        final T order = find(request.getSourceId(), request.getOriginalOrderId());
        if (order == null || !request.hasOrderId() || find(request.getSourceId(), request.getOrderId()) != null) {
            handleUnknownOrder(request);
        } else {
            if (!order.isFinal()) {
                final OrderEntryReq entry = entryFactory.create();
                entry.clear();
                order.onReplaceRequest(entry.copyFromReplace(order, request));
                cache.put(request.getSourceId(), request.getOrderId(), order);
            }
            handleReplaceOrderRequest(request, order);
        }
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
        final T order = find(request.getSourceId(), request.getOrderId());
        if (order == null)
            handleUnknownOrder(request);
        else
            handleOrderStatusRequest(order, request);
    }

    protected void handleNewOrderRequest(OrderNewRequest request, T order) {
    }

    protected void handleCancelOrderRequest(OrderCancelRequest request, T order) {
    }

    protected void handleReplaceOrderRequest(OrderReplaceRequest request, T order) {
    }

    protected void handleOrderStatusRequest(T order, OrderStatusRequest request) {
    }

    /** A request or event whose order is unknown, or a new request that repeats a known order id. */
    protected void handleUnknownOrder(TradeApiMessage message) {
    }

    /** Called after each event of a known order; accepted tells whether the order took it. */
    protected void handleOrderEvent(T order, OrderEvent event, OrderState previousState, boolean accepted) {
    }

    /** Called once when the order turns final. */
    protected void deactivate(T order, OrderEvent event) {
        cache.deactivate(order);
    }

    /** Deactivates a final order that is still active: within the on-method whose event made it final. */
    protected void deactivateIfFinal(T order, OrderEvent event) {
        if (order.isFinal() && cache.isActive(order))
            deactivate(order, event);
    }

    /** The handler of events for the given source. */
    protected abstract OrderEventHandler getEventService(long sourceId);

    private void afterEvent(T order, OrderEvent event, OrderState previous, boolean accepted) {
        handleOrderEvent(order, event, previous, accepted);
        deactivateIfFinal(order, event);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderPendingNew(order, event));
        }
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderNew(order, event));
        }
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderReject(order, event));
        }
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderPendingCancel(order, event));
        }
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderCancel(order, event));
        }
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderCancelReject(order, event));
        }
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderPendingReplace(order, event));
        }
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderReplace(order, event));
        }
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderReplaceReject(order, event));
        }
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onTradeReport(order, event));
        }
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onTradeCancel(order, event));
        }
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onTradeCorrect(order, event));
        }
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            final OrderState previous = order.getState();
            afterEvent(order, event, previous, onOrderStatus(order, event));
        }
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        final T order = find(event.getDestinationId(), event.getOrderId());
        if (order == null) {
            handleUnknownOrder(event);
        } else {
            onOrderRestated(order, event);
            afterEvent(order, event, order.getState(), true);
        }
    }

    public boolean onOrderPendingNew(T order, OrderPendingNewEvent event) {
        return order.getState() == OrderState.PENDING_NEW;
    }

    public boolean onOrderNew(T order, OrderNewEvent event) {
        if (order.isFinal())
            return false;
        order.onAcknowledged(event.hasExternalOrderId() ? event.getExternalOrderId() : null);
        return true;
    }

    public boolean onOrderReject(T order, OrderRejectEvent event) {
        if (order.isFinal())
            return false;
        order.onFinal(OrderState.REJECTED);
        deactivateIfFinal(order, event);
        return true;
    }

    public boolean onOrderPendingCancel(T order, OrderPendingCancelEvent event) {
        if (order.isFinal())
            return false;
        order.onCancelRequest();
        return true;
    }

    public boolean onOrderCancel(T order, OrderCancelEvent event) {
        if (order.isFinal())
            return false;
        order.onFinal(OrderState.CANCELED);
        deactivateIfFinal(order, event);
        return true;
    }

    public boolean onOrderCancelReject(T order, OrderCancelRejectEvent event) {
        order.onCancelRejected();
        return true;
    }

    public boolean onOrderPendingReplace(T order, OrderPendingReplaceEvent event) {
        return !order.isFinal() && order.isReplacePending();
    }

    public boolean onOrderReplace(T order, OrderReplaceEvent event) {
        if (order.isFinal() || !order.isReplacePending())
            return false;
        order.onReplaced(event.getOrderId());
        return true;
    }

    public boolean onOrderReplaceReject(T order, OrderReplaceRejectEvent event) {
        if (!order.isReplacePending())
            return false;
        order.onReplaceRejected();
        return true;
    }

    public boolean onTradeReport(T order, OrderTradeReportEvent event) {
        if (order.isFinal() || !event.hasTradeQuantity())
            return false;
        order.onTrade(event.getEventId(), event.getTradeQuantity(), event.getTradePrice(),
            event.hasCommission() ? event.getCommission() : Decimal64Utils.NULL);
        deactivateIfFinal(order, event);
        return true;
    }

    public boolean onTradeCancel(T order, OrderTradeCancelEvent event) {
        return adjustTrades(order, event);
    }

    public boolean onTradeCorrect(T order, OrderTradeCorrectEvent event) {
        return adjustTrades(order, event);
    }

    private boolean adjustTrades(T order, OrderEvent event) {
        if (!event.hasCumulativeQuantity())
            return false;
        order.onTradeAdjusted(event.getCumulativeQuantity(), event.hasAveragePrice() ? event.getAveragePrice() : order.getAvgExecutedPrice());
        deactivateIfFinal(order, event);
        return true;
    }

    protected boolean onOrderStatus(T order, OrderStatusEvent event) {
        return true;
    }

    public void onOrderRestated(T order, OrderRestateEvent event) {
    }
}
