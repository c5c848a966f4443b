/*
 * Binds ServiceDef to TradeGateway and its context, adding no fields.
 */
package lansaren.ember.definition;

import lansaren.ember.service.gateway.trade.TradeGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;

public class TradeGatewayDef extends ServiceDef<TradeGateway, TradeGatewayContext> {

}
