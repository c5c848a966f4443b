// Stand-in for the trading message library: mutable binary message.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MutableApiMessage;

public class MutableBinaryMessage extends MutableApiMessage implements BinaryMessage {
}
