// Stand-in for the trading message library: mutable new or replace order request.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.message.smd.InstrumentType;

public abstract class MutableOrderEntryRequest extends MutableOrderRequest implements OrderEntryRequest {
    private Side side;
    private long quantity = Decimal64Utils.NULL;
    private long displayQuantity = Decimal64Utils.NULL;
    private long minQuantity = Decimal64Utils.NULL;
    private long limitPrice = Decimal64Utils.NULL;
    private long stopPrice = Decimal64Utils.NULL;
    private OrderType orderType;
    private TimeInForce timeInForce;
    private long expireTime = Long.MIN_VALUE;
    private CharSequence symbol;
    private InstrumentType instrumentType;
    private long currency = Long.MIN_VALUE;
    private CharSequence userData;
    private CharSequence moduleKey;
    private CharSequence portfolioKey;
    private CharSequence clearingAccount;
    private CharSequence clearingBroker;
    private CharSequence party;

    public Side getSide() { return side; }
    public void setSide(@Required Side value) { side = value; }
    public boolean hasSide() { return side != null; }
    public long getQuantity() { return quantity; }
    public void setQuantity(@Required @Decimal long value) { quantity = value; }
    public boolean hasQuantity() { return quantity != Decimal64Utils.NULL; }
    public long getDisplayQuantity() { return displayQuantity; }
    public void setDisplayQuantity(@Decimal long value) { displayQuantity = value; }
    public boolean hasDisplayQuantity() { return displayQuantity != Decimal64Utils.NULL; }
    public long getMinQuantity() { return minQuantity; }
    public void setMinQuantity(@Decimal long value) { minQuantity = value; }
    public boolean hasMinQuantity() { return minQuantity != Decimal64Utils.NULL; }
    public long getLimitPrice() { return limitPrice; }
    public void setLimitPrice(@Decimal long value) { limitPrice = value; }
    public boolean hasLimitPrice() { return limitPrice != Decimal64Utils.NULL; }
    public long getStopPrice() { return stopPrice; }
    public void setStopPrice(@Decimal long value) { stopPrice = value; }
    public boolean hasStopPrice() { return stopPrice != Decimal64Utils.NULL; }
    public OrderType getOrderType() { return orderType; }
    public void setOrderType(@Required OrderType value) { orderType = value; }
    public boolean hasOrderType() { return orderType != null; }
    public TimeInForce getTimeInForce() { return timeInForce; }
    public void setTimeInForce(TimeInForce value) { timeInForce = value; }
    public boolean hasTimeInForce() { return timeInForce != null; }
    public long getExpireTime() { return expireTime; }
    public void setExpireTime(@Timestamp long value) { expireTime = value; }
    public boolean hasExpireTime() { return expireTime != Long.MIN_VALUE; }
    public CharSequence getSymbol() { return symbol; }
    public void setSymbol(@Required CharSequence value) { symbol = str(value); }
    public boolean hasSymbol() { return symbol != null; }
    public InstrumentType getInstrumentType() { return instrumentType; }
    public void setInstrumentType(InstrumentType value) { instrumentType = value; }
    public boolean hasInstrumentType() { return instrumentType != null; }
    public long getCurrency() { return currency; }
    public void setCurrency(@Alphanumeric long value) { currency = value; }
    public boolean hasCurrency() { return currency != Long.MIN_VALUE; }
    public CharSequence getUserData() { return userData; }
    public void setUserData(CharSequence value) { userData = str(value); }
    public boolean hasUserData() { return userData != null; }
    public CharSequence getModuleKey() { return moduleKey; }
    public void setModuleKey(CharSequence value) { moduleKey = str(value); }
    public boolean hasModuleKey() { return moduleKey != null; }
    public CharSequence getPortfolioKey() { return portfolioKey; }
    public void setPortfolioKey(CharSequence value) { portfolioKey = str(value); }
    public boolean hasPortfolioKey() { return portfolioKey != null; }
    public CharSequence getClearingAccount() { return clearingAccount; }
    public void setClearingAccount(CharSequence value) { clearingAccount = str(value); }
    public boolean hasClearingAccount() { return clearingAccount != null; }
    public CharSequence getClearingBroker() { return clearingBroker; }
    public void setClearingBroker(CharSequence value) { clearingBroker = str(value); }
    public boolean hasClearingBroker() { return clearingBroker != null; }
    public CharSequence getParty() { return party; }
    public void setParty(CharSequence value) { party = str(value); }
    public boolean hasParty() { return party != null; }
}
