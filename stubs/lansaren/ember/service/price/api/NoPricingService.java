// Stand-in for the server's pricing service: a service that knows no prices.
package lansaren.ember.service.price.api;

public class NoPricingService implements PricingService {
    @Override
    public PriceInfo getInstrumentPrices(CharSequence symbol) {
        return null;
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
