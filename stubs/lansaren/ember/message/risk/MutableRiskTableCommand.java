// Stand-in for the trading message library: mutable risk table row command.
package lansaren.ember.message.risk;

import lansaren.anvil.message.MutableMessage;
import lansaren.util.collections.generated.ObjectList;

public class MutableRiskTableCommand extends MutableMessage implements RiskTableCommand {
    private RiskTableCommandType cmdType;
    private ObjectList<RiskCondition> conditions;
    private ObjectList<RiskLimit> limits;

    public RiskTableCommandType getCmdType() { return cmdType; }
    public void setCmdType(RiskTableCommandType value) { cmdType = value; }
    public boolean hasCmdType() { return cmdType != null; }
    public ObjectList<RiskCondition> getConditions() { return conditions; }
    public void setConditions(ObjectList<RiskCondition> value) { conditions = value; }
    public boolean hasConditions() { return conditions != null; }
    public ObjectList<RiskLimit> getLimits() { return limits; }
    public void setLimits(ObjectList<RiskLimit> value) { limits = value; }
    public boolean hasLimits() { return limits != null; }
}
