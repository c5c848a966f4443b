// Stand-in for the order service's risk framework: what a risk manager is given (prices and instruments).
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.ember.service.price.api.PricingService;

public interface RiskManagerContext {

    PricingService getPricingService();

    SecurityMetadataProvider getSecurityMetadataProvider();
}
