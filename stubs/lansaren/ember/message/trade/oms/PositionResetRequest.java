// Stand-in for the trading message library: position reset request.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.ApiMessage;

public interface PositionResetRequest extends ApiMessage {
    CharSequence getProjection();
    boolean hasProjection();
    boolean isDaily();
}
