// Stand-in for the trading message library: trade API message.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.ApiMessage;

public interface TradeApiMessage extends ApiMessage {
    long getSequence();
    boolean hasSequence();
}
