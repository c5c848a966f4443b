// Stand-in for the order service framework: the engine's request checks; also the factory bound at engine.validation.
package lansaren.ember.service.engine;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.valid.OrderRequestValidator;

public class EngineOrderRequestValidator implements OrderRequestValidator, Factory<OrderRequestValidator> {

    /** Allows a cancel before the destination acknowledged the order. */
    @Optional
    private boolean allowFastCancel;

    /** Allows a replace before the destination acknowledged the order or a previous replace. */
    @Optional
    private boolean allowFastReplace;

    public static EngineOrderRequestValidator makeWithDefault() {
        return new EngineOrderRequestValidator();
    }

    @Override
    public OrderRequestValidator create() {
        return this;
    }

    @Override
    public CharSequence validateNewOrderRequest(OrderNewRequest request) {
        if (!request.hasOrderId() || request.getOrderId().length() == 0)
            return "Missing order id";
        if (!request.hasDestinationId())
            return "Missing destination";
        return validateEntry(request);
    }

    @Override
    public CharSequence validateCancelOrderRequest(OrderCancelRequest request, Order order) {
        if (order.isFinal())
            return "Order is already " + order.getState();
        if (order.isCancelPending())
            return "Order is already pending cancel";
        if (!allowFastCancel && order.getState() == OrderState.PENDING_NEW)
            return "Order is not acknowledged yet";
        return null;
    }

    @Override
    public CharSequence validateReplaceOrderRequest(OrderReplaceRequest request, Order order) {
        if (order.isFinal())
            return "Order is already " + order.getState();
        if (order.isCancelPending())
            return "Order is pending cancel";
        if (!allowFastReplace && (order.getState() == OrderState.PENDING_NEW || order.isReplacePending()))
            return "Order is pending new or pending replace";
        if (request.getSide() != order.getSide())
            return "Side cannot be changed";
        if (request.hasSymbol() && !request.getSymbol().toString().equals(order.getSymbol()))
            return "Symbol cannot be changed";
        final CharSequence result = validateEntry(request);
        if (result == null && Decimal64Utils.isLess(request.getQuantity(), order.getTotalExecutedQuantity()))
            return "Quantity is below the executed quantity";
        return result;
    }

    private static CharSequence validateEntry(OrderEntryRequest request) {
        if (!request.hasSymbol() || request.getSymbol().length() == 0)
            return "Missing symbol";
        if (!request.hasSide())
            return "Missing side";
        if (!request.hasQuantity() || !Decimal64Utils.isPositive(request.getQuantity()))
            return "Quantity must be positive";
        final OrderType type = request.getOrderType();
        if (type == null)
            return "Missing order type";
        if ((type == OrderType.LIMIT || type == OrderType.STOP_LIMIT) && !isPositive(request.hasLimitPrice(), request.getLimitPrice()))
            return "Limit price must be positive";
        if ((type == OrderType.STOP || type == OrderType.STOP_LIMIT) && !isPositive(request.hasStopPrice(), request.getStopPrice()))
            return "Stop price must be positive";
        if (request.hasDisplayQuantity() && Decimal64Utils.isGreater(request.getDisplayQuantity(), request.getQuantity()))
            return "Display quantity exceeds quantity";
        if (request.hasMinQuantity() && Decimal64Utils.isGreater(request.getMinQuantity(), request.getQuantity()))
            return "Minimum quantity exceeds quantity";
        if (request.getTimeInForce() == TimeInForce.GOOD_TILL_DATE && !request.hasExpireTime())
            return "Missing expire time";
        return null;
    }

    private static boolean isPositive(boolean has, long value) {
        return has && !Decimal64Utils.isNull(value) && Decimal64Utils.isPositive(value);
    }

    public void setAllowFastCancel(boolean allowFastCancel) {
        this.allowFastCancel = allowFastCancel;
    }

    public void setAllowFastReplace(boolean allowFastReplace) {
        this.allowFastReplace = allowFastReplace;
    }
}
