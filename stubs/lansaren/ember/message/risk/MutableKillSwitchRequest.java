// Stand-in for the trading message library: mutable kill switch request.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MutableApiMessage;

public class MutableKillSwitchRequest extends MutableApiMessage implements KillSwitchRequest {
    private KillSwitchAction action;
    private CharSequence projectionPath;
    private CharSequence reason;
    private boolean cancelOrders;

    public KillSwitchAction getAction() { return action; }
    public void setAction(KillSwitchAction value) { action = value; }
    public boolean hasAction() { return action != null; }
    public CharSequence getProjectionPath() { return projectionPath; }
    public void setProjectionPath(CharSequence value) { projectionPath = str(value); }
    public boolean hasProjectionPath() { return projectionPath != null; }
    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
    public boolean isCancelOrders() { return cancelOrders; }
    public void setCancelOrders(boolean value) { cancelOrders = value; }
}
