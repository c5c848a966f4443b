// Stand-in for the trading message library: order request.
package lansaren.ember.message.trade;

import lansaren.util.collections.generated.ObjectList;

public interface OrderRequest extends TradeApiRequest {
    CharSequence getOrderId();
    boolean hasOrderId();
    CharSequence getAccount();
    boolean hasAccount();
    long getExchangeId();
    boolean hasExchangeId();
    int getFlags();
    boolean hasFlags();
    ObjectList<CustomAttribute> getAttributes();
    boolean hasAttributes();
}
