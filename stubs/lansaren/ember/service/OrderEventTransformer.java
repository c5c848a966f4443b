// Stand-in for the order service framework: plug-in that rewrites order events before a drop copy gets them.
package lansaren.ember.service;

import lansaren.ember.message.trade.OrderEvent;

@FunctionalInterface
public interface OrderEventTransformer {

    /** Returns the event to pass on: the one given or a changed copy; null drops it. */
    OrderEvent transform(OrderEvent event);
}
