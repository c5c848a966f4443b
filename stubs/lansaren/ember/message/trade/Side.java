// Stand-in for the trading message library: order side.
package lansaren.ember.message.trade;

public enum Side {
    BUY, SELL
}
