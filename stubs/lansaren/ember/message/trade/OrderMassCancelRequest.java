// Stand-in for the trading message library: mass cancel request.
package lansaren.ember.message.trade;

public interface OrderMassCancelRequest extends TradeApiRequest {
    MassCancelType getCancelType();
    boolean hasCancelType();
    CharSequence getReason();
    boolean hasReason();
}
