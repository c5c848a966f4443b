// Stand-in for the gateway framework: config factory of the FIX echo gateway.
package lansaren.ember.service.gateway.echo.lansaren;

import lansaren.ember.service.gateway.echo.EchoGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;
import lansaren.ember.service.gateway.trade.lansaren.LansarenTradeGatewayFactory;

public class LansarenEchoGatewayFactory extends LansarenTradeGatewayFactory {

    @Override
    public EchoGateway create(TradeGatewayContext context) {
        return new LansarenEchoGateway(context, senderCompId, host, transportIdleStrategy.create());
    }
}
