// Stand-in for the trading message library: mutable risk table snapshot response.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MutableApiMessage;
import lansaren.util.collections.generated.ObjectList;

public class MutableRiskTableSnapshotResponse extends MutableApiMessage implements RiskTableSnapshotResponse {
    private CharSequence requestId;
    private CharSequence projection;
    private ObjectList<RiskTableCommand> commands;

    public CharSequence getRequestId() { return requestId; }
    public void setRequestId(CharSequence value) { requestId = str(value); }
    public boolean hasRequestId() { return requestId != null; }
    public CharSequence getProjection() { return projection; }
    public void setProjection(CharSequence value) { projection = str(value); }
    public boolean hasProjection() { return projection != null; }
    public ObjectList<RiskTableCommand> getCommands() { return commands; }
    public void setCommands(ObjectList<RiskTableCommand> value) { commands = value; }
    public boolean hasCommands() { return commands != null; }
}
