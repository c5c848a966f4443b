// Stand-in for the trading message library: trade event.
package lansaren.ember.message.trade;

public interface OrderTradeEvent extends OrderEvent {
    CharSequence getEventId();
    boolean hasEventId();
    long getOriginalTimestamp();
    boolean hasOriginalTimestamp();
    MultiLegReportingType getMultiLegReportingType();
    boolean hasMultiLegReportingType();
    OrderTradeEvent copy();
}
