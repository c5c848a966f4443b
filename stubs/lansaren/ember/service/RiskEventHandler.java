// Stand-in for the order service framework: receiver of risk events and responses.
package lansaren.ember.service;

import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.risk.RiskUpdateResponse;

public interface RiskEventHandler {

    void onKillSwitchEvent(KillSwitchEvent event);

    void onRiskUpdateResponse(RiskUpdateResponse response);

    void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response);
}
