/*
 * Binds ServiceDef to MarketDataGateway and its context, adding no fields of its own.
 */
package lansaren.ember.definition;

import lansaren.ember.service.gateway.marketdata.MarketDataGateway;
import lansaren.ember.service.gateway.marketdata.MarketDataGatewayContext;

public class MarketDataGatewayDef extends ServiceDef<MarketDataGateway, MarketDataGatewayContext> {

}
