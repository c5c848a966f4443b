// Stand-in for the trading message library: order event.
package lansaren.ember.message.trade;

public interface OrderReplaceRejectEvent extends OrderEvent {
    CharSequence getReason();
    boolean hasReason();
}
