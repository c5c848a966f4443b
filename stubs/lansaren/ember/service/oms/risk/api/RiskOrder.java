// Stand-in for the order service's risk framework: the order that risk managers and order caches recycle.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.data.Order;
import lansaren.ember.util.MultiObjectPool;

public class RiskOrder extends Order {

    /** Clears the order and returns it to the pool of its class. */
    public void release(MultiObjectPool objectPool) {
        clear();
        objectPool.release(this);
    }

    public boolean canBeRecycled() {
        return isFinal();
    }
}
