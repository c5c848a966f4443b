// Stand-in for the order service's risk framework: makes the engine's risk manager.
package lansaren.ember.service.oms.risk;

import lansaren.ember.service.oms.risk.api.RiskManagerContext;

public interface RiskManagerFactory {

    RiskManager create(RiskManagerContext context);
}
