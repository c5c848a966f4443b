// Stand-in for the order service framework: routes an order event to the handler method of its type.
package lansaren.ember.service;

import lansaren.ember.message.trade.*;

public class OrderEventDispatcher<E extends OrderEventHandler> {

    protected final E delegate;

    public OrderEventDispatcher(E delegate) {
        this.delegate = delegate;
    }

    public void dispatch(OrderEvent event) {
        if (event instanceof OrderTradeReportEvent)
            delegate.onOrderTradeReportEvent((OrderTradeReportEvent) event);
        else if (event instanceof OrderNewEvent)
            delegate.onOrderNewEvent((OrderNewEvent) event);
        else if (event instanceof OrderPendingNewEvent)
            delegate.onOrderPendingNewEvent((OrderPendingNewEvent) event);
        else if (event instanceof OrderRejectEvent)
            delegate.onOrderRejectEvent((OrderRejectEvent) event);
        else if (event instanceof OrderPendingCancelEvent)
            delegate.onOrderPendingCancelEvent((OrderPendingCancelEvent) event);
        else if (event instanceof OrderCancelEvent)
            delegate.onOrderCancelEvent((OrderCancelEvent) event);
        else if (event instanceof OrderCancelRejectEvent)
            delegate.onOrderCancelRejectEvent((OrderCancelRejectEvent) event);
        else if (event instanceof OrderPendingReplaceEvent)
            delegate.onOrderPendingReplaceEvent((OrderPendingReplaceEvent) event);
        else if (event instanceof OrderReplaceEvent)
            delegate.onOrderReplaceEvent((OrderReplaceEvent) event);
        else if (event instanceof OrderReplaceRejectEvent)
            delegate.onOrderReplaceRejectEvent((OrderReplaceRejectEvent) event);
        else if (event instanceof OrderTradeCancelEvent)
            delegate.onOrderTradeCancelEvent((OrderTradeCancelEvent) event);
        else if (event instanceof OrderTradeCorrectEvent)
            delegate.onOrderTradeCorrectEvent((OrderTradeCorrectEvent) event);
        else if (event instanceof OrderStatusEvent)
            delegate.onOrderStatusEvent((OrderStatusEvent) event);
        else if (event instanceof OrderRestateEvent)
            delegate.onOrderRestateEvent((OrderRestateEvent) event);
    }
}
