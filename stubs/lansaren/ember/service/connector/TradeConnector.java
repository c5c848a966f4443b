// Stand-in for the order service framework: a venue connector that takes order requests routed to it.
package lansaren.ember.service.connector;

import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.Service;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.service.InstrumentUpdateHandler;

/** The connector sends its events to the engine through the Ember of its context. */
public interface TradeConnector extends Service, NodeEventHandler, InstrumentUpdateHandler {

    /** The connector's name, also its destination id (alphanumeric). */
    String getName();

    void onNewOrderRequest(OrderNewRequest request);

    void onCancelOrderRequest(OrderCancelRequest request);

    void onReplaceOrderRequest(OrderReplaceRequest request);

    void onOrderStatusRequest(OrderStatusRequest request);
}
