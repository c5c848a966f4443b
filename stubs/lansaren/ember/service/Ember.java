// Stand-in for the order service framework: the order API that the engine and its proxies implement.
package lansaren.ember.service;

import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.ShutdownResponseHandler;
import lansaren.ember.message.trade.OrderMassCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.message.trade.oms.OrderDiscardRequest;

public interface Ember extends OrderMessageHandler, InstrumentUpdateHandler, RiskRequestHandler, RiskEventHandler,
        PositionRequestHandler, ServiceRequestHandler, NodeEventHandler, ShutdownResponseHandler {

    @Override
    void onOrderStatusRequest(OrderStatusRequest request);

    @Override
    void onMassCancelOrderRequest(OrderMassCancelRequest request);

    @Override
    void onMassOrderStatusRequest(OrderMassStatusRequest request);

    void onDiscardOrderRequest(OrderDiscardRequest request);

    void onShutdownRequest(ShutdownRequest request);

    void onBinaryMessage(BinaryMessage message);

    void onSessionStatusEvent(SessionStatusEvent event);
}
