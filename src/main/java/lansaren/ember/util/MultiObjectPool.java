package lansaren.ember.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Released objects kept for reuse, one pool per class. Not thread-safe.
 */
public class MultiObjectPool {

    private final Map<Class<?>, ArrayDeque<Object>> pools = new HashMap<>();

    /** A released object of the class, or null when its pool is empty: the caller then makes one. */
    public <T> T borrow(Class<T> type) {
        final ArrayDeque<Object> pool = pools.get(type);
        return (pool == null) ? null : type.cast(pool.poll());
    }

    public void release(Object item) {
        pools.computeIfAbsent(item.getClass(), type -> new ArrayDeque<>()).push(item);
    }
}
