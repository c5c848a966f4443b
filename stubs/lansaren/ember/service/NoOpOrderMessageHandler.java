// Stand-in for the order service framework: an order event handler that drops every request and event.
package lansaren.ember.service;

import lansaren.ember.message.trade.*;

public final class NoOpOrderMessageHandler extends NullOrderEventHandler implements OrderMessageHandler {

    public static final NoOpOrderMessageHandler INSTANCE = new NoOpOrderMessageHandler();

    private NoOpOrderMessageHandler() {
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
    }
}
