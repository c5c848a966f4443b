// Stand-in for the trading message library: mass order status request.
package lansaren.ember.message.trade;

public interface OrderMassStatusRequest extends TradeApiRequest {
}
