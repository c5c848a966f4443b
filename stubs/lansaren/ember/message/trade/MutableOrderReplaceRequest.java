// Stand-in for the trading message library: mutable replace order request.
package lansaren.ember.message.trade;

public class MutableOrderReplaceRequest extends MutableOrderEntryRequest implements OrderReplaceRequest {
    private CharSequence originalOrderId;

    public CharSequence getOriginalOrderId() { return originalOrderId; }
    public void setOriginalOrderId(CharSequence value) { originalOrderId = str(value); }
    public boolean hasOriginalOrderId() { return originalOrderId != null; }
}
