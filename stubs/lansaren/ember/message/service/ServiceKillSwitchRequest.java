// Stand-in for the trading message library: service kill switch request.
package lansaren.ember.message.service;

import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.risk.KillSwitchAction;

public interface ServiceKillSwitchRequest extends ApiMessage {
    KillSwitchAction getAction();
    boolean hasAction();
    CharSequence getReason();
    boolean hasReason();
}
