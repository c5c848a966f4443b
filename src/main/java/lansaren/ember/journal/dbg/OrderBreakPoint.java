/*
 * Breakpoint that matches messages for one order id; the step number is ignored. Order events
 * match on their order, correlation or parent order id, and order requests only on their order id.
 * Any other message never matches.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.TradeApiMessage;

class OrderBreakPoint extends BreakPoint {

    private String orderId;

    public OrderBreakPoint(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step) {
        if (message instanceof OrderEvent) {
            final OrderEvent event = (OrderEvent) message;
            return CharSequenceUtil.equals(event.getOrderId(), orderId) ||
                CharSequenceUtil.equals(event.getCorrelationOrderId(), orderId) ||
                CharSequenceUtil.equals(event.getParentOrderId(), orderId);
        } else if (message instanceof OrderRequest) {
            final OrderRequest request = (OrderRequest) message;
            return CharSequenceUtil.equals(request.getOrderId(), orderId);
        }
        return false;
    }

    @Override
    String getCondition() {
        // This text is shown next to the step number when the breakpoint is hit.
        return "order_id=" + orderId;
    }
}
