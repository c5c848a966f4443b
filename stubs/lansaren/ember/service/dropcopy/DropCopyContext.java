// Stand-in for the order service's drop copy framework: what a drop copy plug-in is given.
package lansaren.ember.service.dropcopy;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;

public class DropCopyContext {

    public DropCopyContext(String name, EpochClock clock, CounterFactory counterFactory) {
    }
}
