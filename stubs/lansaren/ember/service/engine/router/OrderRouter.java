// Stand-in for the order service framework: picks the destination (connector or algorithm) of a new order.
package lansaren.ember.service.engine.router;

import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.service.data.Order;

@FunctionalInterface
public interface OrderRouter {

    /** Routes each order to the destination its request names. */
    OrderRouter BY_DESTINATION = (request, order) -> request.getDestinationId();

    /** Returns the alphanumeric id of the destination. */
    long getServiceId(OrderNewRequest request, Order order);
}
