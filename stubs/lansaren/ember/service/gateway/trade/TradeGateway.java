// Stand-in for the gateway framework: an order entry gateway; it receives the order events of its clients.
package lansaren.ember.service.gateway.trade;

import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.Service;
import lansaren.ember.service.OrderEventHandler;

public interface TradeGateway extends Service, OrderEventHandler, NodeEventHandler {

    /** Logs its clients out, then answers through the context's shutdown response handler. */
    void onShutdownRequest(ShutdownRequest request);

    /** Runs the gateway's own work on the thread that delivers its events; returns the amount done. */
    int doWork();
}
