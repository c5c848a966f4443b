// Stand-in for the trading message library: mutable order list request.
package lansaren.ember.message.trade;

public class MutableOrderListRequest extends MutableTradeApiRequest implements OrderListRequest {
}
