// Stand-in for the order service's risk framework: makes the definition of how an order's projection values are read.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.oms.risk.DefaultProjectionValueDefinition;

@FunctionalInterface
public interface ProjectionValueDefinitionFactory {

    DefaultProjectionValueDefinition create(RiskManagerContext context);
}
