// Stand-in for the trading message library: order flags; the ordinal is the bit index in the flags int.
package lansaren.ember.message.trade;

public enum OrderFlags {
    MANUAL
}
