// Stand-in for the trading message library: mutable trade cancel (bust).
package lansaren.ember.message.trade;

public class MutableOrderTradeCancelEvent extends MutableOrderTradeEvent implements OrderTradeCancelEvent {
    private CharSequence referenceEventId;

    public CharSequence getReferenceEventId() { return referenceEventId; }
    public void setReferenceEventId(CharSequence value) { referenceEventId = str(value); }
    public boolean hasReferenceEventId() { return referenceEventId != null; }
}
