// Stand-in for the gateway framework: a FIX order entry gateway that answers its clients itself, without the engine.
package lansaren.ember.service.gateway.echo;

import lansaren.ember.service.gateway.trade.TradeGateway;

public interface EchoGateway extends TradeGateway {
}
