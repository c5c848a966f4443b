// Stand-in for the anvil utility library: thread-safe pool of reusable objects.
package lansaren.anvil.util;

import java.util.ArrayDeque;
import java.util.function.Supplier;

public final class ObjectPool<T> {

    private final ArrayDeque<T> free;
    private final Supplier<T> factory;

    public ObjectPool(final int initialSize, final Supplier<T> factory) {
        this.free = new ArrayDeque<>(initialSize);
        this.factory = factory;
        for (int i = 0; i < initialSize; i++)
            free.add(factory.get());
    }

    public synchronized T borrow() {
        final T item = free.poll();
        return item != null ? item : factory.get();
    }

    public synchronized void release(final T item) {
        free.push(item);
    }
}
