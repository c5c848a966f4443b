// Stand-in for the TimeBase API: which side initiated a trade.
package lansaren.timebase.api.messages;

public enum AggressorSide {
    BUY, SELL
}
