// Stand-in for the order service framework: routes an order request or event to the handler method of its type.
package lansaren.ember.service;

import lansaren.ember.message.trade.*;

public class OrderMessageDispatcher extends OrderEventDispatcher<OrderMessageHandler> {

    public OrderMessageDispatcher(OrderMessageHandler delegate) {
        super(delegate);
    }

    public void dispatch(TradeApiMessage message) {
        if (message instanceof OrderEvent)
            dispatch((OrderEvent) message);
        else if (message instanceof OrderNewRequest)
            delegate.onNewOrderRequest((OrderNewRequest) message);
        else if (message instanceof OrderCancelRequest)
            delegate.onCancelOrderRequest((OrderCancelRequest) message);
        else if (message instanceof OrderReplaceRequest)
            delegate.onReplaceOrderRequest((OrderReplaceRequest) message);
        else if (message instanceof OrderStatusRequest)
            delegate.onOrderStatusRequest((OrderStatusRequest) message);
        else if (message instanceof OrderMassCancelRequest)
            delegate.onMassCancelOrderRequest((OrderMassCancelRequest) message);
        else if (message instanceof OrderMassStatusRequest)
            delegate.onMassOrderStatusRequest((OrderMassStatusRequest) message);
        else if (message instanceof OrderListRequest)
            delegate.onOrderListRequest((OrderListRequest) message);
    }
}
