// Stand-in for the trading message library: time in force.
package lansaren.ember.message.trade;

public enum TimeInForce {
    DAY, GOOD_TILL_CANCEL, IMMEDIATE_OR_CANCEL, GOOD_TILL_DATE
}
