// Stand-in for the trading message library: mutable trade API request.
package lansaren.ember.message.trade;

public abstract class MutableTradeApiRequest extends MutableTradeApiMessage implements TradeApiRequest {
    private CharSequence requestId;
    private CharSequence traderId;

    public CharSequence getRequestId() { return requestId; }
    public void setRequestId(CharSequence value) { requestId = str(value); }
    public boolean hasRequestId() { return requestId != null; }
    public CharSequence getTraderId() { return traderId; }
    public void setTraderId(CharSequence value) { traderId = str(value); }
    public boolean hasTraderId() { return traderId != null; }
}
