// Stand-in for the trading message library: order status request.
package lansaren.ember.message.trade;

public interface OrderStatusRequest extends OrderRequest {
}
