// Stand-in for the currency metadata library: currencies by alphabetic or numeric ISO code.
package lansaren.currency.api;

import lansaren.timebase.api.messages.currency.Currency;

import java.util.stream.Stream;

public interface CurrencyMetadataProvider extends Iterable<Currency> {
    /** The currency whose alphabetic code is the given part of the text, or null. */
    Currency getCurrency(CharSequence code, int offset, int length);

    Currency getCurrency(int numericCode);

    Stream<Currency> stream();
}
