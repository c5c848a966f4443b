// Stand-in for the warehouse framework: the reusable record of one closed order, filled by the warehouse unit.
package lansaren.ember.warehouse.api.message;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectList;

public class OrderDataBean implements OrderData {
    private long openSequence = Long.MIN_VALUE;
    private long closeSequence = Long.MIN_VALUE;
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private CharSequence orderId;
    private CharSequence correlationOrderId;
    private long parentSourceId = Long.MIN_VALUE;
    private CharSequence parentOrderId;
    private CharSequence externalOrderId;
    private CharSequence account;
    private CharSequence clearingAccount;
    private CharSequence clearingBroker;
    private CharSequence party;
    private CharSequence traderId;
    private CharSequence symbol;
    private InstrumentType instrumentType;
    private long exchangeId = Long.MIN_VALUE;
    private long currency = Long.MIN_VALUE;
    private Side side;
    private TimeInForce timeInForce;
    private long expireTime = Long.MIN_VALUE;
    private OrderStatus orderStatus;
    private long openTime = Long.MIN_VALUE;
    private long closeTime = Long.MIN_VALUE;
    private OrderType orderType;
    private long limitPrice = Decimal64Utils.NULL;
    private long stopPrice = Decimal64Utils.NULL;
    private long quantity = Decimal64Utils.NULL;
    private long displayQuantity = Decimal64Utils.NULL;
    private long minQuantity = Decimal64Utils.NULL;
    private long cumulativeQuantity = Decimal64Utils.NULL;
    private long totalCommission = Decimal64Utils.NULL;
    private long averagePrice = Decimal64Utils.NULL;
    private CharSequence userData;
    private CharSequence moduleKey;
    private CharSequence portfolioKey;
    private CharSequence reason;
    private int lansarenRejectCode;
    private int vendorRejectCode;
    private ObjectList<CustomAttribute> attributes;

    /** Clears every field for the next record. */
    public void reuse() {
        openSequence = Long.MIN_VALUE;
        closeSequence = Long.MIN_VALUE;
        sourceId = Long.MIN_VALUE;
        destinationId = Long.MIN_VALUE;
        orderId = null;
        correlationOrderId = null;
        parentSourceId = Long.MIN_VALUE;
        parentOrderId = null;
        externalOrderId = null;
        account = null;
        clearingAccount = null;
        clearingBroker = null;
        party = null;
        traderId = null;
        symbol = null;
        instrumentType = null;
        exchangeId = Long.MIN_VALUE;
        currency = Long.MIN_VALUE;
        side = null;
        timeInForce = null;
        expireTime = Long.MIN_VALUE;
        orderStatus = null;
        openTime = Long.MIN_VALUE;
        closeTime = Long.MIN_VALUE;
        orderType = null;
        limitPrice = Decimal64Utils.NULL;
        stopPrice = Decimal64Utils.NULL;
        quantity = Decimal64Utils.NULL;
        displayQuantity = Decimal64Utils.NULL;
        minQuantity = Decimal64Utils.NULL;
        cumulativeQuantity = Decimal64Utils.NULL;
        totalCommission = Decimal64Utils.NULL;
        averagePrice = Decimal64Utils.NULL;
        userData = null;
        moduleKey = null;
        portfolioKey = null;
        reason = null;
        lansarenRejectCode = 0;
        vendorRejectCode = 0;
        attributes = null;
    }

    public void setOpenSequence(long value) {
        this.openSequence = value;
    }

    @Override
    public long getCloseSequence() {
        return closeSequence;
    }

    public void setCloseSequence(long value) {
        this.closeSequence = value;
    }

    public void setSourceId(@Alphanumeric long value) {
        this.sourceId = value;
    }

    public void setDestinationId(@Alphanumeric long value) {
        this.destinationId = value;
    }

    public void setOrderId(CharSequence value) {
        this.orderId = value;
    }

    public void setCorrelationOrderId(CharSequence value) {
        this.correlationOrderId = value;
    }

    public void setParentSourceId(@Alphanumeric long value) {
        this.parentSourceId = value;
    }

    public void setParentOrderId(CharSequence value) {
        this.parentOrderId = value;
    }

    public void setExternalOrderId(CharSequence value) {
        this.externalOrderId = value;
    }

    public void setAccount(CharSequence value) {
        this.account = value;
    }

    public void setClearingAccount(CharSequence value) {
        this.clearingAccount = value;
    }

    public void setClearingBroker(CharSequence value) {
        this.clearingBroker = value;
    }

    public void setParty(CharSequence value) {
        this.party = value;
    }

    public void setTraderId(CharSequence value) {
        this.traderId = value;
    }

    public void setSymbol(CharSequence value) {
        this.symbol = value;
    }

    public void setInstrumentType(InstrumentType value) {
        this.instrumentType = value;
    }

    public void setExchangeId(@Alphanumeric long value) {
        this.exchangeId = value;
    }

    public void setCurrency(@Alphanumeric long value) {
        this.currency = value;
    }

    public void setSide(Side value) {
        this.side = value;
    }

    public void setTimeInForce(TimeInForce value) {
        this.timeInForce = value;
    }

    public void setExpireTime(@Timestamp long value) {
        this.expireTime = value;
    }

    public void setOrderStatus(OrderStatus value) {
        this.orderStatus = value;
    }

    public void setOpenTime(@Timestamp long value) {
        this.openTime = value;
    }

    public void setCloseTime(@Timestamp long value) {
        this.closeTime = value;
    }

    public void setOrderType(OrderType value) {
        this.orderType = value;
    }

    public void setLimitPrice(@Decimal long value) {
        this.limitPrice = value;
    }

    public void setStopPrice(@Decimal long value) {
        this.stopPrice = value;
    }

    public void setQuantity(@Decimal long value) {
        this.quantity = value;
    }

    public void setDisplayQuantity(@Decimal long value) {
        this.displayQuantity = value;
    }

    public void setMinQuantity(@Decimal long value) {
        this.minQuantity = value;
    }

    public void setCumulativeQuantity(@Decimal long value) {
        this.cumulativeQuantity = value;
    }

    public void setTotalCommission(@Decimal long value) {
        this.totalCommission = value;
    }

    public void setAveragePrice(@Decimal long value) {
        this.averagePrice = value;
    }

    public void setUserData(CharSequence value) {
        this.userData = value;
    }

    public void setModuleKey(CharSequence value) {
        this.moduleKey = value;
    }

    public void setPortfolioKey(CharSequence value) {
        this.portfolioKey = value;
    }

    public void setReason(CharSequence value) {
        this.reason = value;
    }

    public void setLansarenRejectCode(int value) {
        this.lansarenRejectCode = value;
    }

    public void setVendorRejectCode(int value) {
        this.vendorRejectCode = value;
    }

    public void setAttributes(ObjectList<CustomAttribute> value) {
        this.attributes = value;
    }

    @Override
    public String toString() {
        return "OrderData{closeSequence=" + closeSequence + ", orderId=" + orderId + ", sourceId=" + AlphanumericCodec.decode(sourceId)
                + ", symbol=" + symbol + ", side=" + side + ", orderStatus=" + orderStatus
                + ", quantity=" + Decimal64Utils.toString(quantity) + ", cumulativeQuantity=" + Decimal64Utils.toString(cumulativeQuantity)
                + ", averagePrice=" + Decimal64Utils.toString(averagePrice) + ", reason=" + reason + "}";
    }
}
