// Stand-in for the trading message library: position request.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.ApiMessage;

public interface PositionRequest extends ApiMessage {
    CharSequence getRequestId();
    boolean hasRequestId();
    CharSequence getProjection();
    boolean hasProjection();
}
