// Stand-in for the order service's drop copy framework: what a drop copy plug-in is given.
package lansaren.ember.service.dropcopy;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;

public class DropCopyContext {

    private final String name;
    private final EpochClock clock;
    private final CounterFactory counterFactory;

    public DropCopyContext(String name, EpochClock clock, CounterFactory counterFactory) {
        this.name = name;
        this.clock = clock;
        this.counterFactory = counterFactory;
    }

    public String getName() {
        return name;
    }

    public EpochClock getClock() {
        return clock;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }
}
