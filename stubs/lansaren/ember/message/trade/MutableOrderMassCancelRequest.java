// Stand-in for the trading message library: mutable mass cancel request.
package lansaren.ember.message.trade;

public class MutableOrderMassCancelRequest extends MutableTradeApiRequest implements OrderMassCancelRequest {
    private MassCancelType cancelType;
    private CharSequence reason;

    public MassCancelType getCancelType() { return cancelType; }
    public void setCancelType(MassCancelType value) { cancelType = value; }
    public boolean hasCancelType() { return cancelType != null; }
    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
}
