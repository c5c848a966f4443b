// Stand-in for the TimeBase API: side of a quote.
package lansaren.timebase.api.messages.universal;

public enum QuoteSide {
    BID, ASK
}
