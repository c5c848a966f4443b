// Stand-in for the trading message library: trading session status.
package lansaren.ember.message.trade;

public enum SessionStatus {
    DISCONNECTED, CONNECTED
}
