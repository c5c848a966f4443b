/*
 * Breakpoint whose condition combines an optional minimum timestamp with optional order, source
 * and destination ids, each set through its own setter. atBreakPoint first applies the time bound
 * and then the id filters against order events or order requests. getCondition rebuilds a readable
 * text of whichever parts are set. Ids are compared in their encoded long form and decoded only
 * for display.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.TradeApiMessage;

import java.time.ZonedDateTime;

public class MessageBreakPoint extends BreakPoint {
    private String orderId = null;
    @Alphanumeric
    private long sourceId = 0;
    @Alphanumeric
    private long destinationId = 0;
    /**
     * Epoch milliseconds of the lower time bound; zero means no bound.
     */
    private long timestamp = 0;
    private String timestampStr = null;

    private boolean isClear() {
        return orderId == null && sourceId == 0 && destinationId == 0 && timestamp == 0;
    }

    public void setTimestamp(String timestamp) {
        // Expects zoned ISO-8601 text; a parse failure throws before either field changes, and the
        // original text is kept for getCondition.
        this.timestamp = ZonedDateTime.parse(timestamp).toInstant().toEpochMilli();
        timestampStr = timestamp;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = AlphanumericCodec.encode(sourceId);
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = AlphanumericCodec.encode(destinationId);
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step) {
        // A message exactly at the bound passes, matching the >= shown by getCondition.
        if (timestamp > 0 && message.getTimestamp() < timestamp) {
            return false;
        }
        // With no id filter, every message at or after the bound matches.
        if (orderId == null && sourceId == 0 && destinationId == 0) {
            return true;
        }

        // Events and requests are checked the same way; a message of any other type skips these
        // checks and matches.
        if (message instanceof OrderEvent) {
            OrderEvent event = (OrderEvent) message;
            if (orderId != null && !event.getOrderId().equals(orderId)) {
                return false;
            }

            if (sourceId != 0 && event.getSourceId() != sourceId) {
                return false;
            }
            if (destinationId != 0 && event.getDestinationId() != destinationId) {
                return false;
            }
        } else if (message instanceof OrderRequest) {
            OrderRequest request = (OrderRequest) message;
            if (orderId != null && !request.getOrderId().equals(orderId)) {
                return false;
            }

            if (sourceId != 0 && request.getSourceId() != sourceId) {
                return false;
            }
            if (destinationId != 0 && request.getDestinationId() != destinationId) {
                return false;
            }
        }
        return true;
    }

    @Override
    String getCondition() {
        StringBuilder sb = new StringBuilder();
        // Parts are joined with "and" in a fixed order; for example, only order id X plus a source
        // yields order_id=X and source= followed by the decoded source.
        if (timestampStr != null) {
            sb.append("timestamp>=").append(timestampStr);
        }
        if (orderId != null) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("order_id=").append(orderId);
        }
        if (sourceId != 0) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("source=").append(AlphanumericCodec.decode(sourceId));
        }
        if (destinationId != 0) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("destination=").append(AlphanumericCodec.decode(destinationId));
        }
        return sb.toString();
    }
}
