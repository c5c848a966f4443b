// Stand-in for the trading message library: risk table row command.
package lansaren.ember.message.risk;

import lansaren.util.collections.generated.ObjectList;

public interface RiskTableCommand {
    RiskTableCommandType getCmdType();
    boolean hasCmdType();
    ObjectList<RiskCondition> getConditions();
    boolean hasConditions();
    ObjectList<RiskLimit> getLimits();
    boolean hasLimits();
}
