// Stand-in for the trading message library: risk table command type.
package lansaren.ember.message.risk;

public enum RiskTableCommandType {
    INSERT, DELETE
}
