/*
 * Breakpoint that fires for any order event or order request whose source ID equals the one given.
 * The name is encoded once in the constructor, so each check compares longs.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.TradeApiMessage;

class SourceBreakPoint extends BreakPoint{
    /**
     * The original text is kept only for the condition shown by getCondition.
     */
    private String  sourceName;
    @Alphanumeric
    private long    sourceId;

    public SourceBreakPoint(String sourceId){
        this.sourceName = sourceId;
        this.sourceId = AlphanumericCodec.encode(sourceId);
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step){
        return (message instanceof OrderEvent && ((OrderEvent)message).getSourceId() == sourceId) ||
                (message instanceof OrderRequest && ((OrderRequest)message).getSourceId() == sourceId);
    }

    @Override
    String getCondition(){
        return "source=" + sourceName;
    }
}
