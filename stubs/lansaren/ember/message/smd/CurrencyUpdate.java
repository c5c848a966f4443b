// Stand-in for the trading message library: currency instrument update.
package lansaren.ember.message.smd;

public interface CurrencyUpdate extends InstrumentUpdate {
    long getBaseCurrency();
    boolean hasBaseCurrency();
}
