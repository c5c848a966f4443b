/*
 * Builds risk managers from the config and bean injector captured at construction. Each create
 * call passes the caller's context, together with a new DefaultPositionFactory, to
 * RiskPositionManagerFactory, so no two managers share a position factory.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.ember.service.BeanInjectionService;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.RiskManagerFactory;
import lansaren.ember.service.oms.risk.api.DefaultPositionFactory;
import lansaren.ember.service.oms.risk.api.RiskManagerContext;

public class DefaultRiskManagerFactory implements RiskManagerFactory {
    private final Config config;
    private final BeanInjectionService injector;

    public DefaultRiskManagerFactory(Config config, BeanInjectionService injector) {
        this.config = config;
        this.injector = injector;
    }

    @Override
    public RiskManager create(RiskManagerContext context) {
        return RiskPositionManagerFactory.create(config, injector, context, new DefaultPositionFactory());
    }
}
