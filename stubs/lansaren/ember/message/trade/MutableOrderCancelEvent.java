// Stand-in for the trading message library: mutable order event.
package lansaren.ember.message.trade;

public class MutableOrderCancelEvent extends MutableOrderEvent implements OrderCancelEvent {
    private CharSequence reason;

    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
}
