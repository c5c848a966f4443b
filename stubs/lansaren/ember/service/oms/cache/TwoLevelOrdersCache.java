// Stand-in for the order service framework: orders by (source, order id), active ones and a bounded set of final ones.
package lansaren.ember.service.oms.cache;

import lansaren.anvil.util.Factory;
import lansaren.ember.service.data.Order;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class TwoLevelOrdersCache<T extends Order> {

    private final Factory<T> factory;
    private final int maxInactive;
    private final Map<Long, Map<String, T>> orders;
    private final IdentityHashMap<T, List<String>> ids;
    private final LinkedHashSet<T> active;
    private final ArrayDeque<T> inactive;

    public TwoLevelOrdersCache(Factory<T> factory, OrdersCacheSettings settings) {
        this.factory = factory;
        this.maxInactive = settings.getMaxInactiveOrdersCacheSize();
        this.orders = new HashMap<>(settings.getInitialClientsCapacity());
        this.ids = new IdentityHashMap<>(settings.getInitialActiveOrdersCacheSize());
        this.active = new LinkedHashSet<>(settings.getInitialActiveOrdersCacheSize());
        this.inactive = new ArrayDeque<>(settings.getInitialInactiveOrdersCacheSize());
    }

    public T create() {
        return factory.create();
    }

    public T get(long sourceId, CharSequence orderId) {
        final Map<String, T> bySource = orders.get(sourceId);
        return (bySource == null || orderId == null) ? null : bySource.get(orderId.toString());
    }

    /** Adds the order under one more id; a new order becomes active. */
    public void put(long sourceId, CharSequence orderId, T order) {
        final String id = orderId.toString();
        orders.computeIfAbsent(sourceId, k -> new HashMap<>()).put(id, order);
        ids.computeIfAbsent(order, k -> {
            active.add(order);
            return new ArrayList<>(2);
        }).add(id);
    }

    /** Moves a final order to the inactive level, evicting the oldest inactive orders beyond the limit. */
    public void deactivate(T order) {
        if (active.remove(order)) {
            inactive.addLast(order);
            while (inactive.size() > maxInactive)
                evict(inactive.pollFirst());
        }
    }

    public boolean isActive(T order) {
        return active.contains(order);
    }

    private void evict(T order) {
        final List<String> orderIds = ids.remove(order);
        final Map<String, T> bySource = orders.get(order.getSourceId());
        if (bySource != null && orderIds != null)
            for (String id : orderIds)
                bySource.remove(id);
        order.onEvict();
    }

    public Iterable<T> activeOrders() {
        return active;
    }

    public Iterable<T> inactiveOrders() {
        return inactive;
    }
}
