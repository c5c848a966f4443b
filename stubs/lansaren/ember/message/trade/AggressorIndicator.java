// Stand-in for the trading message library: trade aggressor indicator.
package lansaren.ember.message.trade;

public enum AggressorIndicator {
    ORDER_INITIATOR_IS_PASSIVE, ORDER_INITIATOR_IS_AGGRESSOR
}
