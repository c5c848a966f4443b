// Stand-in for the order service framework: one entry (submit or replace) in an order's request history.
package lansaren.ember.service.data;

import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.TimeInForce;

public class OrderEntryReq {

    private String orderId;
    private String externalId;
    private TimeInForce timeInForce;
    private long expireTime;
    private long quantity;
    private long limitPrice;
    private long stopPrice;
    private long displayQuantity;
    private long minQuantity;
    private OrderEntryReq next;

    public OrderEntryReq copyFromSubmit(Order order, OrderNewRequest request) {
        orderId = Order.text(request.getOrderId());
        timeInForce = request.getTimeInForce();
        expireTime = request.getExpireTime();
        quantity = request.getQuantity();
        limitPrice = request.getLimitPrice();
        stopPrice = request.getStopPrice();
        displayQuantity = request.getDisplayQuantity();
        minQuantity = request.getMinQuantity();
        return this;
    }

    public OrderEntryReq copyFromReplace(Order order, OrderReplaceRequest request) {
        orderId = Order.text(request.getOrderId());
        externalId = (order.getWorkingOrder() != null) ? order.getWorkingOrder().externalId : null;
        timeInForce = request.getTimeInForce();
        expireTime = request.getExpireTime();
        quantity = request.getQuantity();
        limitPrice = request.getLimitPrice();
        stopPrice = request.getStopPrice();
        displayQuantity = request.getDisplayQuantity();
        minQuantity = request.getMinQuantity();
        return this;
    }

    public void clear() {
        orderId = null;
        externalId = null;
        timeInForce = null;
        expireTime = Long.MIN_VALUE;
        next = null;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getExternalId() {
        return externalId;
    }

    void setExternalId(CharSequence externalId) {
        this.externalId = Order.text(externalId);
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getQuantity() {
        return quantity;
    }

    public long getLimitPrice() {
        return limitPrice;
    }

    public long getStopPrice() {
        return stopPrice;
    }

    public long getDisplayQuantity() {
        return displayQuantity;
    }

    public long getMinQuantity() {
        return minQuantity;
    }

    public OrderEntryReq getNext() {
        return next;
    }

    void setNext(OrderEntryReq next) {
        this.next = next;
    }
}
