// Stand-in for the simulated venue connector: the factory named in a connector's config.
package lansaren.ember.connector.sim;

import lansaren.ember.service.ServiceFactory;
import lansaren.ember.service.connector.TradeConnector;
import lansaren.ember.service.connector.TradeConnectorContext;

public class SimTradeConnectorFactory implements ServiceFactory<TradeConnector, TradeConnectorContext> {

    @Override
    public TradeConnector create(TradeConnectorContext context) {
        final SimTradeConnector result = new SimTradeConnector(context.getName(), context.getEmber(), context.getPricingService());
        result.setClock(context.getClock());
        return result;
    }
}
