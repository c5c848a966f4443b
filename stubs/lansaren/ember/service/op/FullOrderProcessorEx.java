// Stand-in for the order service framework: an order processor that also finds and visits orders.
package lansaren.ember.service.op;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.engine.TradingMessages;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.cache.TwoLevelOrdersCache;

import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class FullOrderProcessorEx<T extends Order> extends FullOrderProcessor<T> {

    public FullOrderProcessorEx(TwoLevelOrdersCache<T> cache, OrderRouter router, EpochClock clock, TradingMessages messages) {
        super(cache, router, clock, messages);
    }

    public FullOrderProcessorEx(Supplier<T> factory, OrdersCacheSettings settings, OrderRouter router, EpochClock clock,
                                TradingMessages messages) {
        super(new TwoLevelOrdersCache<>(new AlwaysAllocatingPool<>(factory), settings), router, clock, messages);
    }

    FullOrderProcessorEx(Supplier<T> factory, Factory<OrderEntryReq> entryFactory, OrderRouter router,
                         OrdersCacheSettings settings, EpochClock clock, TradingMessages messages) {
        super(new TwoLevelOrdersCache<>(new AlwaysAllocatingPool<>(factory), settings), entryFactory, router, clock, messages);
    }

    /** Passes every cached order (active or final) that has this order id, whatever its source. */
    public void find(CharSequence orderId, Consumer<T> consumer) {
        final String id = orderId.toString();
        for (T order : cache.activeOrders())
            if (id.equals(order.getOrderId()))
                consumer.accept(order);
        for (T order : cache.inactiveOrders())
            if (id.equals(order.getOrderId()))
                consumer.accept(order);
    }

    /** Visits active orders until the visitor returns true; returns whether it did. */
    public <C> boolean iterateActiveOrders(BiPredicate<T, C> visitor, C cookie) {
        return iterate(cache.activeOrders(), Long.MIN_VALUE, visitor, cookie);
    }

    static <T extends Order, C> boolean iterate(Iterable<T> orders, long sourceId, BiPredicate<T, C> visitor, C cookie) {
        for (T order : orders)
            if ((sourceId == Long.MIN_VALUE || order.getSourceId() == sourceId) && visitor.test(order, cookie))
                return true;
        return false;
    }
}
