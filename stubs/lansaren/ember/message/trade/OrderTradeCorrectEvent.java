// Stand-in for the trading message library: trade correction.
package lansaren.ember.message.trade;

public interface OrderTradeCorrectEvent extends OrderTradeEvent {
    CharSequence getReferenceEventId();
    boolean hasReferenceEventId();
    long getTradePrice();
    boolean hasTradePrice();
    long getTradeQuantity();
    boolean hasTradeQuantity();
    long getCommission();
    boolean hasCommission();
    long getCommissionCurrency();
    boolean hasCommissionCurrency();
}
