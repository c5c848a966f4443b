// Stand-in for the trading message library: mutable trade event.
package lansaren.ember.message.trade;

import lansaren.anvil.util.annotation.Timestamp;

public abstract class MutableOrderTradeEvent extends MutableOrderEvent implements OrderTradeEvent {
    private CharSequence eventId;
    private long originalTimestamp = Long.MIN_VALUE;
    private MultiLegReportingType multiLegReportingType;

    public CharSequence getEventId() { return eventId; }
    public void setEventId(CharSequence value) { eventId = str(value); }
    public boolean hasEventId() { return eventId != null; }
    public long getOriginalTimestamp() { return originalTimestamp; }
    public void setOriginalTimestamp(@Timestamp long value) { originalTimestamp = value; }
    public boolean hasOriginalTimestamp() { return originalTimestamp != Long.MIN_VALUE; }
    public MultiLegReportingType getMultiLegReportingType() { return multiLegReportingType; }
    public void setMultiLegReportingType(MultiLegReportingType value) { multiLegReportingType = value; }
    public boolean hasMultiLegReportingType() { return multiLegReportingType != null; }
    public MutableOrderTradeEvent copy() { return (MutableOrderTradeEvent) super.copy(); }
}
