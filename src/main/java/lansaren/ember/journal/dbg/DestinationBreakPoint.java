/*
 * Breakpoint condition that stops on order requests or order events addressed to one destination;
 * the given text is kept for display and encoded once to a long for comparison.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.TradeApiMessage;

class DestinationBreakPoint extends BreakPoint {
    private String destinationName;
    @Alphanumeric
    private long destinationId;

    public DestinationBreakPoint(String destinationId) {
        destinationName = destinationId;
        this.destinationId = AlphanumericCodec.encode(destinationId);
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step) {
        // Any other message type never matches, and the step number is ignored.
        return (message instanceof OrderEvent && ((OrderEvent)message).getDestinationId() == destinationId) ||
                (message instanceof OrderRequest && ((OrderRequest)message).getDestinationId() == destinationId);
    }

    @Override
    String getCondition() {
        return "destination=" + destinationName;
    }
}
