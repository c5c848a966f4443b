// Stand-in for the trading message library: order reject event.
package lansaren.ember.message.trade;

public interface OrderRejectEvent extends OrderEvent {
    CharSequence getReason();
    boolean hasReason();
    int getLansarenRejectCode();
    boolean hasLansarenRejectCode();
    int getVendorRejectCode();
    boolean hasVendorRejectCode();
}
