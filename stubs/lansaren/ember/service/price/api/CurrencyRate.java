// Stand-in for the server's pricing service: the rate between a currency and the main currency.
package lansaren.ember.service.price.api;

public interface CurrencyRate {
    long toMainCurrency(long amount);

    long fromMainCurrency(long amount);
}
