// Stand-in for the trading message library: mutable trade API message.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MutableApiMessage;

public abstract class MutableTradeApiMessage extends MutableApiMessage implements TradeApiMessage {
    private long sequence = Long.MIN_VALUE;

    public long getSequence() { return sequence; }
    public void setSequence(long value) { sequence = value; }
    public boolean hasSequence() { return sequence != Long.MIN_VALUE; }
}
