// Stand-in for the currency metadata library: a provider over a fixed list of currencies.
package lansaren.currency.api;

import lansaren.timebase.api.messages.currency.Currency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class CurrencyList implements CurrencyMetadataProvider {
    private final List<Currency> currencies = new ArrayList<>();

    protected void add(Currency currency) {
        currencies.add(currency);
    }

    @Override
    public Currency getCurrency(CharSequence code, int offset, int length) {
        String text = code.subSequence(offset, offset + length).toString();
        return currencies.stream().filter(c -> text.contentEquals(c.getSymbol())).findFirst().orElse(null);
    }

    @Override
    public Currency getCurrency(int numericCode) {
        return currencies.stream().filter(c -> c.getNumericCode() == numericCode).findFirst().orElse(null);
    }

    @Override
    public Iterator<Currency> iterator() {
        return currencies.iterator();
    }

    @Override
    public Stream<Currency> stream() {
        return currencies.stream();
    }
}
