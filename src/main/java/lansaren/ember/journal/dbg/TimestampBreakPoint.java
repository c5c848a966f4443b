/*
 * Breakpoint that fires for any message whose timestamp, compared as epoch milliseconds, is at or
 * after a fixed instant.
 */
package lansaren.ember.journal.dbg;

import lansaren.ember.message.trade.TradeApiMessage;

import java.time.Instant;
import java.time.ZonedDateTime;

class TimestampBreakPoint extends BreakPoint{
    private String  time;
    private long    timestamp;

    public TimestampBreakPoint(String timestamp){
        // ZonedDateTime.parse expects ISO-8601 text with an offset or zone and throws
        // DateTimeParseException otherwise; the original text is kept for display.
        this.timestamp = ZonedDateTime.parse(timestamp).toInstant().toEpochMilli();
        this.time = timestamp;
    }

    public TimestampBreakPoint(long timestamp){
        this.timestamp = timestamp;
        // Shown as an ISO-8601 UTC instant.
        this.time = Instant.ofEpochMilli(timestamp).toString();
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step){
        return message.getTimestamp() >= timestamp;
    }

    @Override
    String getCondition(){
        return "timestamp>=" + time;
    }

}
