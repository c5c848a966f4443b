// Stand-in for the trading message library: trade report.
package lansaren.ember.message.trade;

public interface OrderTradeReportEvent extends OrderTradeEvent {
    long getTradePrice();
    boolean hasTradePrice();
    long getTradeQuantity();
    boolean hasTradeQuantity();
    long getCommission();
    boolean hasCommission();
    long getCommissionCurrency();
    boolean hasCommissionCurrency();
    AggressorIndicator getAggressorSide();
    boolean hasAggressorSide();
}
