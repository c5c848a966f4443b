// Stand-in for the trading message library: order type.
package lansaren.ember.message.trade;

public enum OrderType {
    MARKET, LIMIT, STOP, STOP_LIMIT, CUSTOM
}
