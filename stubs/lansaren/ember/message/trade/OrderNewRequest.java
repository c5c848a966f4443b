// Stand-in for the trading message library: new order request.
package lansaren.ember.message.trade;

public interface OrderNewRequest extends OrderEntryRequest {
    long getParentSourceId();
    boolean hasParentSourceId();
    CharSequence getParentOrderId();
    boolean hasParentOrderId();
}
