// Stand-in for the trading message library: risk table update request.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.ApiMessage;
import lansaren.util.collections.generated.ObjectList;

public interface RiskUpdateRequest extends ApiMessage {
    CharSequence getRequestId();
    boolean hasRequestId();
    CharSequence getProjection();
    boolean hasProjection();
    ObjectList<RiskTableCommand> getCommands();
    boolean hasCommands();
}
