// Stand-in for the trading message library: binary message.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.ApiMessage;

public interface BinaryMessage extends ApiMessage {
}
