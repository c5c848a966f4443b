// Stand-in for the server's market data gateway framework: serves TimeBase market data to clients.
package lansaren.ember.service.gateway.marketdata;

import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.Service;

public interface MarketDataGateway extends Service, NodeEventHandler {
    /** One step of the gateway's work on its own thread; returns the work done. */
    int doWork();
}
