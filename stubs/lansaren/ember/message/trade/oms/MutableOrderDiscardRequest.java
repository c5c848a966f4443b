// Stand-in for the trading message library: mutable order discard request.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.trade.MutableOrderRequest;

public class MutableOrderDiscardRequest extends MutableOrderRequest implements OrderDiscardRequest {
    private CharSequence reason;

    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
}
