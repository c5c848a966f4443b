// Stand-in for the trading message library: mutable cancel order request.
package lansaren.ember.message.trade;

public class MutableOrderCancelRequest extends MutableOrderRequest implements OrderCancelRequest {
    private CharSequence reason;

    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
}
