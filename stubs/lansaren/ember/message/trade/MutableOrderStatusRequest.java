// Stand-in for the trading message library: mutable order status request.
package lansaren.ember.message.trade;

public class MutableOrderStatusRequest extends MutableOrderRequest implements OrderStatusRequest {
}
