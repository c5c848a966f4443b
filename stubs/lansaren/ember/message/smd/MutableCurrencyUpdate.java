// Stand-in for the trading message library: mutable currency instrument update.
package lansaren.ember.message.smd;

import lansaren.anvil.util.annotation.Alphanumeric;

public class MutableCurrencyUpdate extends MutableInstrumentUpdate implements CurrencyUpdate {
    private long baseCurrency = Long.MIN_VALUE;

    public long getBaseCurrency() { return baseCurrency; }
    public void setBaseCurrency(@Alphanumeric long value) { baseCurrency = value; }
    public boolean hasBaseCurrency() { return baseCurrency != Long.MIN_VALUE; }
}
