// Stand-in for the order service's risk framework: a risk manager with no risk tables; only halts apply.
package lansaren.ember.service.oms.risk;

import lansaren.ember.service.oms.risk.api.DefaultPositionFactory;
import lansaren.ember.service.oms.risk.api.NullableProjections;
import lansaren.ember.service.oms.risk.api.RiskManagerContext;

import java.util.Collections;

public class EmptyRiskManagerFactory implements RiskManagerFactory {

    @Override
    public RiskManager create(RiskManagerContext context) {
        return new RiskPositionManager(Collections.emptyList(), new NullableProjections(), false, null, null,
                new DefaultPositionFactory(), context, c -> new DefaultProjectionValueDefinition());
    }
}
