// Stand-in for the trading message library: cancel order request.
package lansaren.ember.message.trade;

public interface OrderCancelRequest extends OrderRequest {
    CharSequence getReason();
    boolean hasReason();
}
