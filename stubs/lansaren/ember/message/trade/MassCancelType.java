// Stand-in for the trading message library: mass cancel scope.
package lansaren.ember.message.trade;

public enum MassCancelType {
    ALL
}
