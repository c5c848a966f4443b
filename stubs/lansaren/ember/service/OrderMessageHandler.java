// Stand-in for the order service framework: receiver of order requests and order events.
package lansaren.ember.service;

import lansaren.ember.message.trade.*;

public interface OrderMessageHandler extends OrderEventHandler {

    void onNewOrderRequest(OrderNewRequest request);

    void onCancelOrderRequest(OrderCancelRequest request);

    void onReplaceOrderRequest(OrderReplaceRequest request);

    default void onOrderStatusRequest(OrderStatusRequest request) {
    }

    default void onMassCancelOrderRequest(OrderMassCancelRequest request) {
    }

    default void onMassOrderStatusRequest(OrderMassStatusRequest request) {
    }

    default void onOrderListRequest(OrderListRequest request) {
    }
}
