// Stand-in for the TimeBase API: kinds of trade.
package lansaren.timebase.api.messages;

public enum TradeType {
    REGULAR_TRADE, AUCTION_CLEARING_PRICE, CORRECTION, CANCELLATION
}
