// Stand-in for the server's pricing service: fixed prices per symbol, the default price for others.
package lansaren.ember.service.price;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.ember.service.price.api.CurrencyRate;
import lansaren.ember.service.price.api.PriceInfo;
import lansaren.ember.service.price.api.PricingService;

import java.util.Map;

public class FixedPricingService implements PricingService {
    private final Map<String, Long> prices;
    private final long defaultPrice;

    public FixedPricingService(Map<String, Long> prices, long defaultPrice) {
        this.prices = prices;
        this.defaultPrice = defaultPrice;
    }

    /** A NULL default price gives NaN prices for symbols that are not configured. */
    @Override
    public PriceInfo getInstrumentPrices(CharSequence symbol) {
        long price = prices.getOrDefault(symbol.toString(), defaultPrice);
        long result = Decimal64Utils.isNull(price) ? Decimal64Utils.NaN : price;
        return isBuy -> result;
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
