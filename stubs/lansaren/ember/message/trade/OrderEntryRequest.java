// Stand-in for the trading message library: new or replace order request.
package lansaren.ember.message.trade;

import lansaren.ember.message.smd.InstrumentType;

public interface OrderEntryRequest extends OrderRequest {
    Side getSide();
    boolean hasSide();
    long getQuantity();
    boolean hasQuantity();
    long getDisplayQuantity();
    boolean hasDisplayQuantity();
    long getMinQuantity();
    boolean hasMinQuantity();
    long getLimitPrice();
    boolean hasLimitPrice();
    long getStopPrice();
    boolean hasStopPrice();
    OrderType getOrderType();
    boolean hasOrderType();
    TimeInForce getTimeInForce();
    boolean hasTimeInForce();
    long getExpireTime();
    boolean hasExpireTime();
    CharSequence getSymbol();
    boolean hasSymbol();
    InstrumentType getInstrumentType();
    boolean hasInstrumentType();
    long getCurrency();
    boolean hasCurrency();
    CharSequence getUserData();
    boolean hasUserData();
    CharSequence getModuleKey();
    boolean hasModuleKey();
    CharSequence getPortfolioKey();
    boolean hasPortfolioKey();
    CharSequence getClearingAccount();
    boolean hasClearingAccount();
    CharSequence getClearingBroker();
    boolean hasClearingBroker();
    CharSequence getParty();
    boolean hasParty();
}
