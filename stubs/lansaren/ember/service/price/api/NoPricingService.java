// Stand-in for the server's pricing service: a service that knows no prices.
package lansaren.ember.service.price.api;

import com.epam.deltix.dfp.Decimal64Utils;

public class NoPricingService implements PricingService {
    @Override
    public PriceInfo getInstrumentPrices(CharSequence symbol) {
        return isBuy -> Decimal64Utils.NaN;
    }

    @Override
    public CurrencyRate getCurrencyRate(long currency) {
        return null;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
