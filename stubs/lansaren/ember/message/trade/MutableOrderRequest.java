// Stand-in for the trading message library: mutable order request.
package lansaren.ember.message.trade;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.util.collections.generated.ObjectList;

public abstract class MutableOrderRequest extends MutableTradeApiRequest implements OrderRequest {
    private CharSequence orderId;
    private CharSequence account;
    private long exchangeId = Long.MIN_VALUE;
    private int flags;
    private ObjectList<CustomAttribute> attributes;

    public CharSequence getOrderId() { return orderId; }
    public void setOrderId(@Required CharSequence value) { orderId = str(value); }
    public boolean hasOrderId() { return orderId != null; }
    public CharSequence getAccount() { return account; }
    public void setAccount(CharSequence value) { account = str(value); }
    public boolean hasAccount() { return account != null; }
    public long getExchangeId() { return exchangeId; }
    public void setExchangeId(@Alphanumeric long value) { exchangeId = value; }
    public boolean hasExchangeId() { return exchangeId != Long.MIN_VALUE; }
    public int getFlags() { return flags; }
    public void setFlags(int value) { flags = value; }
    public boolean hasFlags() { return flags != 0; }
    public ObjectList<CustomAttribute> getAttributes() { return attributes; }
    public void setAttributes(ObjectList<CustomAttribute> value) { attributes = value; }
    public boolean hasAttributes() { return attributes != null; }
}
