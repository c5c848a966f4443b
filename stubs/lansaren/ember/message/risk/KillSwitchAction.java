// Stand-in for the trading message library: kill switch action.
package lansaren.ember.message.risk;

public enum KillSwitchAction {
    HALT, RESUME
}
