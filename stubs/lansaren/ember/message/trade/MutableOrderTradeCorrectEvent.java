// Stand-in for the trading message library: mutable trade correction.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;

public class MutableOrderTradeCorrectEvent extends MutableOrderTradeEvent implements OrderTradeCorrectEvent {
    private CharSequence referenceEventId;
    private long tradePrice = Decimal64Utils.NULL;
    private long tradeQuantity = Decimal64Utils.NULL;
    private long commission = Decimal64Utils.NULL;
    private long commissionCurrency = Long.MIN_VALUE;

    public CharSequence getReferenceEventId() { return referenceEventId; }
    public void setReferenceEventId(CharSequence value) { referenceEventId = str(value); }
    public boolean hasReferenceEventId() { return referenceEventId != null; }
    public long getTradePrice() { return tradePrice; }
    public void setTradePrice(@Decimal long value) { tradePrice = value; }
    public boolean hasTradePrice() { return tradePrice != Decimal64Utils.NULL; }
    public long getTradeQuantity() { return tradeQuantity; }
    public void setTradeQuantity(@Decimal long value) { tradeQuantity = value; }
    public boolean hasTradeQuantity() { return tradeQuantity != Decimal64Utils.NULL; }
    public long getCommission() { return commission; }
    public void setCommission(@Decimal long value) { commission = value; }
    public boolean hasCommission() { return commission != Decimal64Utils.NULL; }
    public long getCommissionCurrency() { return commissionCurrency; }
    public void setCommissionCurrency(@Alphanumeric long value) { commissionCurrency = value; }
    public boolean hasCommissionCurrency() { return commissionCurrency != Long.MIN_VALUE; }
}
