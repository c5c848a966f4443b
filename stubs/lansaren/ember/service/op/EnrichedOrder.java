// Stand-in for the order service framework: an order with the extra fields that reports and data loaders read.
package lansaren.ember.service.op;

import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.service.data.Order;

public class EnrichedOrder extends Order {

    private long openSequence = Long.MIN_VALUE;
    private OrderStatus fixOrderStatus;

    /** Called once, with the event that made the order final. */
    public void onDeactivate(OrderEvent finalEvent) {
    }

    @Override
    public void clear() {
        super.clear();
        openSequence = Long.MIN_VALUE;
        fixOrderStatus = null;
    }

    public long getOpenSequence() {
        return openSequence;
    }

    void setOpenSequence(long openSequence) {
        this.openSequence = openSequence;
    }

    /** Order status of the last accepted event that carried one. */
    public OrderStatus getFixOrderStatus() {
        return fixOrderStatus;
    }

    void setFixOrderStatus(OrderStatus fixOrderStatus) {
        this.fixOrderStatus = fixOrderStatus;
    }
}
