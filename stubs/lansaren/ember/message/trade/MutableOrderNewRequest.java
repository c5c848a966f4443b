// Stand-in for the trading message library: mutable new order request.
package lansaren.ember.message.trade;

import lansaren.anvil.util.annotation.Alphanumeric;

public class MutableOrderNewRequest extends MutableOrderEntryRequest implements OrderNewRequest {
    private long parentSourceId = Long.MIN_VALUE;
    private CharSequence parentOrderId;

    public long getParentSourceId() { return parentSourceId; }
    public void setParentSourceId(@Alphanumeric long value) { parentSourceId = value; }
    public boolean hasParentSourceId() { return parentSourceId != Long.MIN_VALUE; }
    public CharSequence getParentOrderId() { return parentOrderId; }
    public void setParentOrderId(CharSequence value) { parentOrderId = str(value); }
    public boolean hasParentOrderId() { return parentOrderId != null; }
}
