// Stand-in for the order service framework: checks order requests before the engine takes them.
package lansaren.ember.service.valid;

import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.service.data.Order;

/** Each check returns why the request is refused, or null when it is valid. */
public interface OrderRequestValidator {

    CharSequence validateNewOrderRequest(OrderNewRequest request);

    CharSequence validateCancelOrderRequest(OrderCancelRequest request, Order order);

    CharSequence validateReplaceOrderRequest(OrderReplaceRequest request, Order order);
}
