// Stand-in for the trading message library: mutable order reject event.
package lansaren.ember.message.trade;

public class MutableOrderRejectEvent extends MutableOrderEvent implements OrderRejectEvent {
    private CharSequence reason;
    private int lansarenRejectCode = Integer.MIN_VALUE;
    private int vendorRejectCode = Integer.MIN_VALUE;

    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
    public int getLansarenRejectCode() { return lansarenRejectCode; }
    public void setLansarenRejectCode(int value) { lansarenRejectCode = value; }
    public boolean hasLansarenRejectCode() { return lansarenRejectCode != Integer.MIN_VALUE; }
    public int getVendorRejectCode() { return vendorRejectCode; }
    public void setVendorRejectCode(int value) { vendorRejectCode = value; }
    public boolean hasVendorRejectCode() { return vendorRejectCode != Integer.MIN_VALUE; }
}
