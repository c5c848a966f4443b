// Stand-in for the order service framework: the events and requests the engine makes itself.
package lansaren.ember.service.engine;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.util.CharSeqCounter;

/** Engine-made messages come from source EMBER; the request ids of engine-made cancels come from the counter. */
public final class TradingMessages {

    public static final long EMBER_ID = AlphanumericCodec.encode("EMBER");

    private final CharSeqCounter counter;

    public TradingMessages(long seed) {
        this(new CharSeqCounter(seed));
    }

    public TradingMessages(CharSeqCounter counter) {
        this.counter = counter;
    }

    public OrderRejectEvent reject(OrderNewRequest request, CharSequence reason, long time) {
        final MutableOrderRejectEvent result = new MutableOrderRejectEvent();
        reply(result, request.getSourceId(), request.getOrderId(), time);
        result.setSymbol(request.getSymbol());
        result.setSide(request.getSide());
        result.setOrderStatus(OrderStatus.REJECTED);
        result.setReason(reason);
        return result;
    }

    public OrderCancelRejectEvent cancelReject(OrderCancelRequest request, Order order, CharSequence reason, long time) {
        final MutableOrderCancelRejectEvent result = new MutableOrderCancelRejectEvent();
        reply(result, request.getSourceId(), request.getOrderId(), time);
        if (order != null)
            describe(result, order);
        result.setReason(reason);
        return result;
    }

    public OrderReplaceRejectEvent replaceReject(OrderReplaceRequest request, Order order, CharSequence reason, long time) {
        final MutableOrderReplaceRejectEvent result = new MutableOrderReplaceRejectEvent();
        reply(result, request.getSourceId(), request.getOrderId(), time);
        result.setCorrelationOrderId(request.getOriginalOrderId());
        if (order != null)
            describe(result, order);
        result.setReason(reason);
        return result;
    }

    public OrderStatusEvent status(Order order, long time) {
        final MutableOrderStatusEvent result = new MutableOrderStatusEvent();
        reply(result, order.getSourceId(), order.getOrderId(), time);
        describe(result, order);
        return result;
    }

    /** The cancel event of an order that the engine drops without asking its destination. */
    public OrderCancelEvent cancel(Order order, CharSequence reason, long time) {
        final MutableOrderCancelEvent result = new MutableOrderCancelEvent();
        reply(result, order.getSourceId(), order.getOrderId(), time);
        describe(result, order);
        result.setOrderStatus(OrderStatus.CANCELED);
        result.setReason(reason);
        return result;
    }

    /** A cancel request for the order in the name of its source. */
    public OrderCancelRequest cancelRequest(Order order, CharSequence reason, long time) {
        final MutableOrderCancelRequest result = new MutableOrderCancelRequest();
        result.setSourceId(order.getSourceId());
        result.setDestinationId(order.getDestinationId());
        result.setOrderId(order.getOrderId());
        result.setRequestId(counter.next());
        result.setReason(reason);
        result.setTimestamp(time);
        return result;
    }

    private static void reply(MutableOrderEvent event, long destinationId, CharSequence orderId, long time) {
        event.setSourceId(EMBER_ID);
        event.setDestinationId(destinationId);
        event.setOrderId(orderId);
        event.setTimestamp(time);
    }

    private static void describe(MutableOrderEvent event, Order order) {
        event.setSymbol(order.getSymbol());
        event.setSide(order.getSide());
        if (order.getInstrumentType() != null)
            event.setInstrumentType(order.getInstrumentType());
        event.setCumulativeQuantity(order.getTotalExecutedQuantity());
        event.setAveragePrice(order.getAvgExecutedPrice());
        event.setOrderStatus(statusOf(order));
    }

    static OrderStatus statusOf(Order order) {
        final OrderState state = order.getState();
        if (order.isCancelPending() && !state.isFinal())
            return OrderStatus.PENDING_CANCEL;
        if (order.isReplacePending() && !state.isFinal())
            return OrderStatus.PENDING_REPLACE;
        return OrderStatus.valueOf(state.name());
    }
}
