// Stand-in for the trading message library: mutable service kill switch request.
package lansaren.ember.message.service;

import lansaren.ember.message.common.MutableApiMessage;
import lansaren.ember.message.risk.KillSwitchAction;

public class MutableServiceKillSwitchRequest extends MutableApiMessage implements ServiceKillSwitchRequest {
    private KillSwitchAction action;
    private CharSequence reason;

    public MutableServiceKillSwitchRequest() {
    }

    public MutableServiceKillSwitchRequest(ServiceKillSwitchRequest source) {
        copyFrom(source);
    }

    public KillSwitchAction getAction() { return action; }
    public void setAction(KillSwitchAction value) { action = value; }
    public boolean hasAction() { return action != null; }
    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
}
