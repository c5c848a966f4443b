// Stand-in for the anvil utility library: makes threads named after the factory.
package lansaren.anvil.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(final String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final int number = count.incrementAndGet();
        return new Thread(runnable, number == 1 ? name : name + '-' + number);
    }
}
