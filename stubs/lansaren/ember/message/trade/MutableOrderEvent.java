// Stand-in for the trading message library: mutable order event.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.message.smd.InstrumentType;

public abstract class MutableOrderEvent extends MutableTradeApiMessage implements OrderEvent {
    private CharSequence orderId;
    private CharSequence correlationOrderId;
    private CharSequence externalOrderId;
    private CharSequence parentOrderId;
    private OrderStatus orderStatus;
    private Side side;
    private CharSequence symbol;
    private InstrumentType instrumentType;
    private long exchangeId = Long.MIN_VALUE;
    private long currency = Long.MIN_VALUE;
    private long cumulativeQuantity = Decimal64Utils.NULL;
    private long averagePrice = Decimal64Utils.NULL;

    public CharSequence getOrderId() { return orderId; }
    public void setOrderId(@Required CharSequence value) { orderId = str(value); }
    public boolean hasOrderId() { return orderId != null; }
    public CharSequence getCorrelationOrderId() { return correlationOrderId; }
    public void setCorrelationOrderId(CharSequence value) { correlationOrderId = str(value); }
    public boolean hasCorrelationOrderId() { return correlationOrderId != null; }
    public CharSequence getExternalOrderId() { return externalOrderId; }
    public void setExternalOrderId(CharSequence value) { externalOrderId = str(value); }
    public boolean hasExternalOrderId() { return externalOrderId != null; }
    public CharSequence getParentOrderId() { return parentOrderId; }
    public void setParentOrderId(CharSequence value) { parentOrderId = str(value); }
    public boolean hasParentOrderId() { return parentOrderId != null; }
    public OrderStatus getOrderStatus() { return orderStatus; }
    public void setOrderStatus(OrderStatus value) { orderStatus = value; }
    public boolean hasOrderStatus() { return orderStatus != null; }
    public Side getSide() { return side; }
    public void setSide(Side value) { side = value; }
    public boolean hasSide() { return side != null; }
    public CharSequence getSymbol() { return symbol; }
    public void setSymbol(CharSequence value) { symbol = str(value); }
    public boolean hasSymbol() { return symbol != null; }
    public InstrumentType getInstrumentType() { return instrumentType; }
    public void setInstrumentType(InstrumentType value) { instrumentType = value; }
    public boolean hasInstrumentType() { return instrumentType != null; }
    public long getExchangeId() { return exchangeId; }
    public void setExchangeId(@Alphanumeric long value) { exchangeId = value; }
    public boolean hasExchangeId() { return exchangeId != Long.MIN_VALUE; }
    public long getCurrency() { return currency; }
    public void setCurrency(@Alphanumeric long value) { currency = value; }
    public boolean hasCurrency() { return currency != Long.MIN_VALUE; }
    public long getCumulativeQuantity() { return cumulativeQuantity; }
    public void setCumulativeQuantity(@Decimal long value) { cumulativeQuantity = value; }
    public boolean hasCumulativeQuantity() { return cumulativeQuantity != Decimal64Utils.NULL; }
    public long getAveragePrice() { return averagePrice; }
    public void setAveragePrice(@Decimal long value) { averagePrice = value; }
    public boolean hasAveragePrice() { return averagePrice != Decimal64Utils.NULL; }
}
