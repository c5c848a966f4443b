// Stand-in for the order service framework: the engine's node role kept in a counter (NodeStatus ordinal + 1; 0 = none).
package lansaren.ember.service.engine;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.counter.Counter;

public final class EmberEngineRoleCounter {

    private static final NodeStatus[] VALUES = NodeStatus.values();

    private final Counter counter;

    EmberEngineRoleCounter(Counter counter) {
        this.counter = counter;
        set(NodeStatus.BOOTSTRAP);
    }

    void set(NodeStatus status) {
        counter.setOrdered(status.ordinal() + 1);
    }

    public static NodeStatus getValue(long value) {
        return (value < 1 || value > VALUES.length) ? null : VALUES[(int) value - 1];
    }
}
