// Stand-in for the trading message library: order event.
package lansaren.ember.message.trade;

import lansaren.ember.message.smd.InstrumentType;

public interface OrderEvent extends TradeApiEvent {
    CharSequence getOrderId();
    boolean hasOrderId();
    CharSequence getCorrelationOrderId();
    boolean hasCorrelationOrderId();
    CharSequence getExternalOrderId();
    boolean hasExternalOrderId();
    CharSequence getParentOrderId();
    boolean hasParentOrderId();
    OrderStatus getOrderStatus();
    boolean hasOrderStatus();
    Side getSide();
    boolean hasSide();
    CharSequence getSymbol();
    boolean hasSymbol();
    InstrumentType getInstrumentType();
    boolean hasInstrumentType();
    long getExchangeId();
    boolean hasExchangeId();
    long getCurrency();
    boolean hasCurrency();
    long getCumulativeQuantity();
    boolean hasCumulativeQuantity();
    long getAveragePrice();
    boolean hasAveragePrice();
}
