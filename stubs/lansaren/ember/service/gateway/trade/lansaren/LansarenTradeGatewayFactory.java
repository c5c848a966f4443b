// Stand-in for the gateway framework: config factory of the FIX order entry gateway (settings: senderCompId, host, transportIdleStrategy).
package lansaren.ember.service.gateway.trade.lansaren;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.concurrent.strategy.IdleStrategyFactory;
import lansaren.ember.service.ServiceFactory;
import lansaren.ember.service.gateway.trade.TradeGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;

public class LansarenTradeGatewayFactory implements ServiceFactory<TradeGateway, TradeGatewayContext> {

    @Required
    protected String senderCompId;

    @Optional
    protected String host;

    @Optional
    protected IdleStrategyFactory transportIdleStrategy = new IdleStrategyFactory();

    public void setSenderCompId(String senderCompId) {
        this.senderCompId = senderCompId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTransportIdleStrategy(IdleStrategyFactory transportIdleStrategy) {
        this.transportIdleStrategy = transportIdleStrategy;
    }

    @Override
    public TradeGateway create(TradeGatewayContext context) {
        return new FixTradeGateway(context, senderCompId, host, transportIdleStrategy.create());
    }
}
