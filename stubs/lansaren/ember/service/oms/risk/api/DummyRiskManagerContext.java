// Stand-in for the order service's risk framework: a context with a pricing service and no instrument metadata.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.ember.service.price.api.PricingService;

public class DummyRiskManagerContext implements RiskManagerContext {

    private final PricingService pricingService;

    public DummyRiskManagerContext(PricingService pricingService) {
        this.pricingService = pricingService;
    }

    @Override
    public PricingService getPricingService() {
        return pricingService;
    }

    @Override
    public SecurityMetadataProvider getSecurityMetadataProvider() {
        return null;
    }
}
