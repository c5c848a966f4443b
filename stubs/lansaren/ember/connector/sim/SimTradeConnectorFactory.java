// Stand-in for the simulated venue connector: the factory named in a connector's config.
package lansaren.ember.connector.sim;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.service.ServiceFactory;
import lansaren.ember.service.connector.TradeConnector;
import lansaren.ember.service.connector.TradeConnectorContext;

/** Settings: optional commission (decimal, per unit of quantity) and commissionCurrency. */
public class SimTradeConnectorFactory implements ServiceFactory<TradeConnector, TradeConnectorContext> {
    @Optional
    @Decimal
    private long commission = Decimal64Utils.NULL;
    @Optional
    @Alphanumeric
    private long commissionCurrency = Long.MIN_VALUE;

    @Override
    public TradeConnector create(TradeConnectorContext context) {
        final SimTradeConnector result = new SimTradeConnector(context.getName(), context.getEmber(), context.getPricingService());
        result.setClock(context.getClock());
        result.setCommission(commission, commissionCurrency);
        return result;
    }
}
