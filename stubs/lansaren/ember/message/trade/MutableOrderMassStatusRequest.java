// Stand-in for the trading message library: mutable mass order status request.
package lansaren.ember.message.trade;

public class MutableOrderMassStatusRequest extends MutableTradeApiRequest implements OrderMassStatusRequest {
}
