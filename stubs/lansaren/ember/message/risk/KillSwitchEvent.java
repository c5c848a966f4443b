// Stand-in for the trading message library: kill switch event.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.ApiMessage;

public interface KillSwitchEvent extends ApiMessage {
    KillSwitchAction getAction();
    boolean hasAction();
    CharSequence getProjectionPath();
    boolean hasProjectionPath();
    CharSequence getReason();
    boolean hasReason();
    boolean isCancelOrders();
}
