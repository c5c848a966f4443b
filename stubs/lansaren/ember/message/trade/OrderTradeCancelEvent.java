// Stand-in for the trading message library: trade cancel (bust).
package lansaren.ember.message.trade;

public interface OrderTradeCancelEvent extends OrderTradeEvent {
    CharSequence getReferenceEventId();
    boolean hasReferenceEventId();
}
