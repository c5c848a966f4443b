// Stand-in for the trading message library: trade API request.
package lansaren.ember.message.trade;

public interface TradeApiRequest extends TradeApiMessage {
    CharSequence getRequestId();
    boolean hasRequestId();
    CharSequence getTraderId();
    boolean hasTraderId();
}
