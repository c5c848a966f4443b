// Stand-in for the trading message library: mutable instrument update.
package lansaren.ember.message.smd;

import com.epam.deltix.dfp.Decimal64Utils;
import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.message.common.MutableApiMessage;

public abstract class MutableInstrumentUpdate extends MutableApiMessage implements InstrumentUpdate {
    private CharSequence symbol;
    private InstrumentType instrumentType;
    private long exchangeId = Long.MIN_VALUE;
    private long currency = Long.MIN_VALUE;
    private long multiplier = Decimal64Utils.NULL;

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
    public long getMultiplier() { return multiplier; }
    public void setMultiplier(@Decimal long value) { multiplier = value; }
    public boolean hasMultiplier() { return multiplier != Decimal64Utils.NULL; }
}
