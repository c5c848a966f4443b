// Stand-in for the trading message library: replace order request.
package lansaren.ember.message.trade;

public interface OrderReplaceRequest extends OrderEntryRequest {
    CharSequence getOriginalOrderId();
    boolean hasOriginalOrderId();
}
