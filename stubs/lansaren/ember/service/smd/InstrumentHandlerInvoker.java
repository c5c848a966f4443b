// Stand-in for the server's security metadata service: turns a securities stream record into an instrument update.
package lansaren.ember.service.smd;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.smd.MutableInstrumentUpdate;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.tickdb.impl.MessageCodec;
import lansaren.timebase.api.messages.currency.Currency;

import java.util.HashMap;
import java.util.Map;

/**
 * The record type names the kind (Equity, Etf, Bond, Index, Currency, Option, Future, Synthetic,
 * Cfd, CustomInstrument); its fields are set through the update's setters, unknown ones skipped.
 * A numeric currency or baseCurrency is an ISO code looked up in the currency metadata.
 */
public class InstrumentHandlerInvoker {
    private static final Map<String, InstrumentType> KINDS = new HashMap<>();

    static {
        String[] kinds = {"Equity", "Etf", "Bond", "Index", "Currency", "Option", "Future", "Synthetic", "Cfd", "CustomInstrument"};
        InstrumentType[] types = {InstrumentType.EQUITY, InstrumentType.ETF, InstrumentType.BOND, InstrumentType.INDEX, InstrumentType.FX,
            InstrumentType.OPTION, InstrumentType.FUTURE, InstrumentType.SYNTHETIC, InstrumentType.CFD, InstrumentType.CUSTOM};
        for (int i = 0; i < kinds.length; i++) {
            KINDS.put(kinds[i], types[i]);
        }
    }

    private final CurrencyMetadataProvider currencies;

    public InstrumentHandlerInvoker(CurrencyMetadataProvider currencies) {
        this.currencies = currencies;
    }

    public void invoke(InstrumentMessage message, InstrumentUpdateHandler handler) {
        InstrumentUpdate update = decode(message);
        if (update != null) {
            InstrumentUpdateHandler.dispatch(update, handler);
        }
    }

    /** Null for a record that is no instrument. */
    public InstrumentUpdate decode(InstrumentMessage message) {
        RawMessage raw = message instanceof RawMessage ? (RawMessage) message :
            (RawMessage) MessageCodec.decode(MessageCodec.parse(message.toString()), true, null);
        String kind = raw.getType().substring(raw.getType().lastIndexOf('.') + 1);
        if (!KINDS.containsKey(kind) || raw.getSymbol() == null) {
            return null;
        }
        MutableInstrumentUpdate update;
        try {
            update = (MutableInstrumentUpdate) Class.forName("lansaren.ember.message.smd.Mutable" + kind + "Update").getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No update class for " + kind, e);
        }
        JsonObject values = raw.getValues().deepCopy();
        currencyCode(values, "currency");
        currencyCode(values, "baseCurrency");
        MessageCodec.bind(update, values, ParentIgnoringTypeLoader.INSTANCE, false);
        update.setSymbol(raw.getSymbol());
        update.setTimestamp(raw.getTimeStampMs());
        if (!update.hasInstrumentType()) {
            update.setInstrumentType(KINDS.get(kind));
        }
        return update;
    }

    private void currencyCode(JsonObject values, String field) {
        JsonElement value = values.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            Currency currency = currencies.getCurrency(value.getAsInt());
            if (currency == null) {
                throw new IllegalArgumentException("Unknown currency code " + value);
            }
            values.addProperty(field, currency.getSymbol().toString());
        }
    }
}
