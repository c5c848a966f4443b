// Stand-in for the trading message library: order discard request.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.trade.OrderRequest;

public interface OrderDiscardRequest extends OrderRequest {
    CharSequence getReason();
    boolean hasReason();
}
