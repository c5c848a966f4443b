// Stand-in for the order service's risk framework: a risk table, its projection and its limits in column order.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.oms.position.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RiskTableDefinition {

    private final Projection projection;
    private final List<RiskLimitDefinition> limits;

    public RiskTableDefinition(Projection projection, List<RiskLimitDefinition> limits) {
        this.projection = projection;
        this.limits = Collections.unmodifiableList(new ArrayList<>(limits));
    }

    public Projection getProjection() {
        return projection;
    }

    public List<RiskLimitDefinition> getLimits() {
        return limits;
    }

    public List<String> getLimitNames() {
        final List<String> names = new ArrayList<>(limits.size());
        for (RiskLimitDefinition limit : limits)
            names.add(limit.getName());
        return names;
    }
}
