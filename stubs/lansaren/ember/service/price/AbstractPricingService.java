// Stand-in for the server's pricing service: latest bid, ask and trade per symbol, and currency rates from FX pairs.
package lansaren.ember.service.price;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.price.api.CurrencyRate;
import lansaren.ember.service.price.api.PriceInfo;
import lansaren.ember.service.price.api.PricingService;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.QuoteSide;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AbstractPricingService implements PricingService {
    private static final Prices NO_PRICES = new Prices();
    private final Map<String, Prices> prices = new ConcurrentHashMap<>();
    private final Map<Long, CurrencyUpdate> pairs = new ConcurrentHashMap<>();
    private final long mainCurrency;

    AbstractPricingService(long mainCurrency) {
        this.mainCurrency = mainCurrency;
    }

    /** Applies the quote and trade entries of a package; other messages carry no prices. */
    public void feed(InstrumentMessage message) {
        if (!(message instanceof PackageHeader) || message.getSymbol() == null) {
            return;
        }
        Prices info = prices.computeIfAbsent(message.getSymbol().toString(), s -> new Prices());
        ObjectArrayList<BaseEntryInfo> entries = ((PackageHeader) message).getEntries();
        for (int i = 0; i < entries.size(); i++) {
            BaseEntryInfo entry = entries.get(i);
            if (entry instanceof L1Entry) {
                if (((L1Entry) entry).getSide() == QuoteSide.BID) {
                    info.bid = entry.getPrice();
                } else {
                    info.ask = entry.getPrice();
                }
            } else if (entry instanceof TradeEntry) {
                info.last = entry.getPrice();
            }
        }
    }

    /** FX instruments give the rates: base currency priced in the term currency. */
    void onInstrument(InstrumentUpdate update) {
        if (update instanceof CurrencyUpdate && update.getSymbol() != null) {
            CurrencyUpdate pair = (CurrencyUpdate) update;
            if (pair.getCurrency() == mainCurrency) {
                pairs.put(pair.getBaseCurrency(), pair);
            } else if (pair.getBaseCurrency() == mainCurrency) {
                pairs.putIfAbsent(pair.getCurrency(), pair);
            }
        }
    }

    @Override
    public PriceInfo getInstrumentPrices(CharSequence symbol) {
        return prices.getOrDefault(symbol.toString(), NO_PRICES);
    }

    @Override
    public CurrencyRate getCurrencyRate(long currency) {
        if (currency == mainCurrency) {
            return new Rate(Decimal64Utils.ONE);
        }
        CurrencyUpdate pair = pairs.get(currency);
        Prices info = pair == null ? null : prices.get(pair.getSymbol().toString());
        long mid = info == null ? Decimal64Utils.NaN : info.mid();
        if (Decimal64Utils.isNaN(mid)) {
            return null;
        }
        return new Rate(pair.getBaseCurrency() == currency ? mid : Decimal64Utils.divide(Decimal64Utils.ONE, mid));
    }

    @Override
    public void open() {
    }

    private static final class Prices implements PriceInfo {
        private volatile long bid = Decimal64Utils.NaN;
        private volatile long ask = Decimal64Utils.NaN;
        private volatile long last = Decimal64Utils.NaN;

        @Override
        public long getBestAvailableMarketPrice(boolean isBuy) {
            long quote = isBuy ? ask : bid;
            return Decimal64Utils.isNaN(quote) ? last : quote;
        }

        long mid() {
            long bidPrice = bid;
            long askPrice = ask;
            if (Decimal64Utils.isNaN(bidPrice) || Decimal64Utils.isNaN(askPrice)) {
                return Decimal64Utils.isNaN(bidPrice) ? (Decimal64Utils.isNaN(askPrice) ? last : askPrice) : bidPrice;
            }
            return Decimal64Utils.divideByInteger(Decimal64Utils.add(bidPrice, askPrice), 2);
        }
    }

    /** rate is the main-currency value of one unit of the currency. */
    private static final class Rate implements CurrencyRate {
        private final long rate;

        Rate(long rate) {
            this.rate = rate;
        }

        @Override
        public long toMainCurrency(long amount) {
            return Decimal64Utils.multiply(amount, rate);
        }

        @Override
        public long fromMainCurrency(long amount) {
            return Decimal64Utils.divide(amount, rate);
        }
    }
}
