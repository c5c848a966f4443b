// Stand-in for the trading message library: order status.
package lansaren.ember.message.trade;

public enum OrderStatus {
    PENDING_NEW, NEW, PARTIALLY_FILLED, COMPLETELY_FILLED, PENDING_CANCEL, CANCELED, PENDING_REPLACE, REPLACED, REJECTED
}
