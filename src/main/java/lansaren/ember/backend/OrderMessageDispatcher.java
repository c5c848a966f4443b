/*
 * Routes each incoming trade message to the matching callback on a single `OrderMessageHandler`.
 * `dispatch` tests the runtime type against a fixed chain of message classes and casts the message
 * to that type. Requests for new orders, cancels and replaces go to the handler, as do order
 * lifecycle events, trade report, correct and cancel events, and status and restate events.
 * Discard requests, single status requests, mass cancel requests and mass status requests are
 * dropped on purpose. Any other type only produces a warning.
 */
package lansaren.ember.backend;

import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.OrderDiscardRequest;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

class OrderMessageDispatcher {
    private static final Log LOG = LogFactory.getLog(OrderMessageDispatcher.class);

    /**
     * Receives every message that `dispatch` recognises. It is fixed at construction and is never
     * replaced.
     */
    private final OrderMessageHandler delegate;

    OrderMessageDispatcher(OrderMessageHandler delegate) {
        this.delegate = delegate;
    }

    /**
     * The first `instanceof` test that matches wins, so each message reaches at most one handler
     * method. A null message fails every test and reaches the warning branch, where
     * `msg.getClass()` throws a `NullPointerException`.
     */
    void dispatch(TradeApiMessage msg) {
        if (msg instanceof OrderNewRequest) {
            delegate.onNewOrderRequest((OrderNewRequest) msg);
        } else if (msg instanceof OrderCancelRequest) {
            delegate.onCancelOrderRequest((OrderCancelRequest) msg);
        } else if (msg instanceof OrderReplaceRequest) {
            delegate.onReplaceOrderRequest((OrderReplaceRequest) msg);
        } else if (msg instanceof OrderPendingNewEvent) {
            delegate.onOrderPendingNewEvent((OrderPendingNewEvent) msg);
        } else if (msg instanceof OrderNewEvent) {
            delegate.onOrderNewEvent((OrderNewEvent) msg);
        } else if (msg instanceof OrderRejectEvent) {
            delegate.onOrderRejectEvent((OrderRejectEvent) msg);
        } else if (msg instanceof OrderCancelEvent) {
            delegate.onOrderCancelEvent((OrderCancelEvent) msg);
        } else if (msg instanceof OrderCancelRejectEvent) {
            delegate.onOrderCancelRejectEvent((OrderCancelRejectEvent) msg);
        } else if (msg instanceof OrderPendingCancelEvent) {
            delegate.onOrderPendingCancelEvent((OrderPendingCancelEvent) msg);
        } else if (msg instanceof OrderPendingReplaceEvent) {
            delegate.onOrderPendingReplaceEvent((OrderPendingReplaceEvent) msg);
        } else if (msg instanceof OrderReplaceEvent) {
            delegate.onOrderReplaceEvent((OrderReplaceEvent) msg);
        } else if (msg instanceof OrderReplaceRejectEvent) {
            delegate.onOrderReplaceRejectEvent((OrderReplaceRejectEvent) msg);
        } else if (msg instanceof OrderTradeReportEvent) {
            delegate.onOrderTradeReportEvent((OrderTradeReportEvent) msg);
        } else if (msg instanceof OrderTradeCorrectEvent) {
            delegate.onOrderTradeCorrectEvent((OrderTradeCorrectEvent) msg);
        } else if (msg instanceof OrderTradeCancelEvent) {
            delegate.onOrderTradeCancelEvent((OrderTradeCancelEvent) msg);
        } else if (msg instanceof OrderStatusEvent) {
            delegate.onOrderStatusEvent((OrderStatusEvent) msg);
        } else if (msg instanceof OrderRestateEvent) {
            delegate.onOrderRestateEvent((OrderRestateEvent) msg);
        } else if (
                msg instanceof OrderDiscardRequest ||
                        msg instanceof OrderStatusRequest ||
                        msg instanceof OrderMassCancelRequest ||
                        msg instanceof OrderMassStatusRequest) {
            // ignore
        } else {
            // An unrecognised type is logged by its simple class name and otherwise dropped. No
            // exception reaches the caller, so the message is lost except for this log line.
            LOG.warn("Unsupported message type %s") // NOI18N
                    .with(msg.getClass().getSimpleName());
        }
    }
}
