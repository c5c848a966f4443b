// Stand-in for the order service framework: the engine's record of one instrument, taken from its updates.
package lansaren.ember.service.engine;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.data.ExtendedInstrumentInfo;

public class EngineInstrumentInfo implements ExtendedInstrumentInfo {

    private InstrumentType instrumentType;
    private long currency = Long.MIN_VALUE;
    private long baseCurrency = Long.MIN_VALUE;
    private long multiplier = Decimal64Utils.NULL;

    public void update(InstrumentUpdate update) {
        instrumentType = update.getInstrumentType();
        currency = update.hasCurrency() ? update.getCurrency() : Long.MIN_VALUE;
        multiplier = update.hasMultiplier() ? update.getMultiplier() : Decimal64Utils.NULL;
        baseCurrency = (update instanceof CurrencyUpdate && ((CurrencyUpdate) update).hasBaseCurrency()) ?
            ((CurrencyUpdate) update).getBaseCurrency() : Long.MIN_VALUE;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    @Override
    public long getCurrency() {
        return currency;
    }

    /** Base currency of a currency pair, alphanumeric; Long.MIN_VALUE for other instruments. */
    public long getBaseCurrency() {
        return baseCurrency;
    }

    /** Quantities of currency pairs are in the base currency. */
    @Override
    public long getDefaultOrderCurrency() {
        return (baseCurrency != Long.MIN_VALUE) ? baseCurrency : currency;
    }

    /** The instrument updates carry no inverse quotation flag. */
    @Override
    public boolean isInverseQuoted() {
        return false;
    }

    @Override
    public long getMultiplier() {
        return multiplier;
    }
}
