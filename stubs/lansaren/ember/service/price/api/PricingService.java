// Stand-in for the server's pricing service: current prices of instruments and currency rates.
package lansaren.ember.service.price.api;

import lansaren.anvil.util.Disposable;

public interface PricingService extends Disposable {
    /** A price of NaN when the symbol has no prices. */
    PriceInfo getInstrumentPrices(CharSequence symbol);

    /** Converts amounts of the currency to and from the main currency; null when no rate is known. */
    CurrencyRate getCurrencyRate(long currency);
}
