// Stand-in for the order service framework: sizes of the orders cache (bean at engine.cache).
package lansaren.ember.service.oms.cache;

import lansaren.anvil.util.annotation.Optional;

public class OrdersCacheSettings {

    @Optional
    private int initialActiveOrdersCacheSize = 4096;
    @Optional
    private int initialInactiveOrdersCacheSize = 4096;
    /** Final orders kept for late events and lookups; older ones are evicted. */
    @Optional
    private int maxInactiveOrdersCacheSize = 16384;
    @Optional
    private int initialClientsCapacity = 16;

    public static OrdersCacheSettings create(int initialActiveOrdersCacheSize, int initialInactiveOrdersCacheSize,
                                             int maxInactiveOrdersCacheSize, int initialClientsCapacity) {
        final OrdersCacheSettings result = new OrdersCacheSettings();
        result.initialActiveOrdersCacheSize = initialActiveOrdersCacheSize;
        result.initialInactiveOrdersCacheSize = initialInactiveOrdersCacheSize;
        result.maxInactiveOrdersCacheSize = maxInactiveOrdersCacheSize;
        result.initialClientsCapacity = initialClientsCapacity;
        return result;
    }

    public static OrdersCacheSettings makeDefault() {
        return new OrdersCacheSettings();
    }

    public int getInitialActiveOrdersCacheSize() {
        return initialActiveOrdersCacheSize;
    }

    public void setInitialActiveOrdersCacheSize(int initialActiveOrdersCacheSize) {
        this.initialActiveOrdersCacheSize = initialActiveOrdersCacheSize;
    }

    public int getInitialInactiveOrdersCacheSize() {
        return initialInactiveOrdersCacheSize;
    }

    public void setInitialInactiveOrdersCacheSize(int initialInactiveOrdersCacheSize) {
        this.initialInactiveOrdersCacheSize = initialInactiveOrdersCacheSize;
    }

    public int getMaxInactiveOrdersCacheSize() {
        return maxInactiveOrdersCacheSize;
    }

    public void setMaxInactiveOrdersCacheSize(int maxInactiveOrdersCacheSize) {
        this.maxInactiveOrdersCacheSize = maxInactiveOrdersCacheSize;
    }

    public int getInitialClientsCapacity() {
        return initialClientsCapacity;
    }

    public void setInitialClientsCapacity(int initialClientsCapacity) {
        this.initialClientsCapacity = initialClientsCapacity;
    }
}
