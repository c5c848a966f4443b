// Stand-in for the trading message library: position snapshot.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.ApiMessage;

public interface PositionSnapshot extends ApiMessage {
    CharSequence getRequestId();
    boolean hasRequestId();
    CharSequence getProjectionPath();
    boolean hasProjectionPath();
    boolean isRelative();
    long getSize();
    boolean hasSize();
    long getAverageCost();
    boolean hasAverageCost();
    long getRealizedPnL();
    boolean hasRealizedPnL();
    boolean isLast();
}
