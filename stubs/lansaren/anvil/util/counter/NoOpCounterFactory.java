// Stand-in for the anvil utility library: counters kept in memory only, never published.
package lansaren.anvil.util.counter;

import java.util.concurrent.atomic.AtomicLong;

public final class NoOpCounterFactory implements CounterFactory {

    public static final NoOpCounterFactory INSTANCE = new NoOpCounterFactory();

    private NoOpCounterFactory() {
    }

    @Override
    public Counter newCounter(final String name) {
        final AtomicLong value = new AtomicLong();
        return new Counter() {

            public void set(final long newValue) {
                value.set(newValue);
            }

            public void setOrdered(final long newValue) {
                value.lazySet(newValue);
            }

            public void increment() {
                value.incrementAndGet();
            }

            public long incrementOrdered() {
                return value.getAndIncrement();
            }
        };
    }
}
