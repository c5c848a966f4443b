/*
 * Implements currency metadata as a source that is always empty: both getCurrency overloads return
 * null for any input, and iterator, stream and forEach visit nothing.
 */
package lansaren.ember.util;

import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.timebase.api.messages.currency.Currency;
import lansaren.util.collections.EmptyIterator;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class NoopCurrencyMetadataProvider implements CurrencyMetadataProvider {
    @Override
    public Currency getCurrency(CharSequence currency, int offset, int length) {
        return null;
    }

    @Override
    public Currency getCurrency(int currencyCode) {
        return null;
    }

    /**
     * Returns the one shared EmptyIterator instance, so no iterator is allocated per call.
     */
    @NotNull
    @Override
    public Iterator<Currency> iterator() {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public Stream<Currency> stream() {
        return Stream.empty();
    }

    @Override
    public void forEach(Consumer<? super Currency> visitor) {

    }
}
