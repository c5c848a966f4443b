// Stand-in for the trading message library: order list request.
package lansaren.ember.message.trade;

public interface OrderListRequest extends TradeApiRequest {
}
