// Stand-in for the order service framework: keeps order state and passes every request and event on to a handler.
package lansaren.ember.service.op;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.OrderMessageDispatcher;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.engine.TradingMessages;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

/**
 * The handler gets each message after the order took it, also messages of unknown orders; restate events are not
 * passed on. An order's onDeactivate runs when it turns final.
 */
public class EnrichingOrderProcessor<T extends EnrichedOrder> extends FullOrderProcessorEx<T> {

    private final OrderMessageHandler downstream;
    private final OrderMessageDispatcher dispatcher;

    public EnrichingOrderProcessor(OrderMessageHandler downstream, Supplier<T> factory, OrderRouter router, OrdersCacheSettings settings) {
        this(downstream, factory, OrderEntryReq::new, router, settings);
    }

    public EnrichingOrderProcessor(OrderMessageHandler downstream, Supplier<T> factory, Factory<OrderEntryReq> entryFactory,
                                   OrderRouter router, OrdersCacheSettings settings) {
        super(factory, entryFactory, router, settings, SystemEpochClock.INSTANCE, new TradingMessages(SystemEpochClock.INSTANCE.time()));
        this.downstream = downstream;
        this.dispatcher = new OrderMessageDispatcher(downstream);
    }

    @Override
    protected void initOrder(T order, OrderNewRequest request) {
        super.initOrder(order, request);
        order.setOpenSequence(request.getSequence());
    }

    @Override
    protected void handleNewOrderRequest(OrderNewRequest request, T order) {
        downstream.onNewOrderRequest(request);
    }

    @Override
    protected void handleCancelOrderRequest(OrderCancelRequest request, T order) {
        downstream.onCancelOrderRequest(request);
    }

    @Override
    protected void handleReplaceOrderRequest(OrderReplaceRequest request, T order) {
        downstream.onReplaceOrderRequest(request);
    }

    @Override
    protected void handleOrderStatusRequest(T order, OrderStatusRequest request) {
        downstream.onOrderStatusRequest(request);
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest request) {
        downstream.onMassCancelOrderRequest(request);
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) {
        downstream.onMassOrderStatusRequest(request);
    }

    @Override
    protected void handleUnknownOrder(TradeApiMessage message) {
        if (!(message instanceof OrderRestateEvent))
            dispatcher.dispatch(message);
    }

    @Override
    protected void handleOrderEvent(T order, OrderEvent event, OrderState previousState, boolean accepted) {
        if (accepted && event.hasOrderStatus())
            order.setFixOrderStatus(event.getOrderStatus());
        if (!(event instanceof OrderRestateEvent))
            dispatcher.dispatch(event);
    }

    @Override
    protected void deactivate(T order, OrderEvent event) {
        if (event.hasOrderStatus())
            order.setFixOrderStatus(event.getOrderStatus());
        order.onDeactivate(event);
        super.deactivate(order, event);
    }

    @Override
    protected OrderEventHandler getEventService(long sourceId) {
        return downstream;
    }

    public <C> boolean iterateActiveOrders(long sourceId, BiPredicate<T, C> visitor, C cookie) {
        return iterate(cache.activeOrders(), sourceId, visitor, cookie);
    }

    /** Visits active, then final orders until the visitor returns true; returns whether it did. */
    public <C> boolean _iterateAllOrders(BiPredicate<T, C> visitor, C cookie) {
        return _iterateAllOrders(Long.MIN_VALUE, visitor, cookie);
    }

    public <C> boolean _iterateAllOrders(long sourceId, BiPredicate<T, C> visitor, C cookie) {
        return iterate(cache.activeOrders(), sourceId, visitor, cookie) || iterate(cache.inactiveOrders(), sourceId, visitor, cookie);
    }
}
