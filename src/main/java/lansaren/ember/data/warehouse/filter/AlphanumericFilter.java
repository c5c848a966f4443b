/*
 * Accepts or rejects a trade message by one long key taken from it, checking an optional allow-set
 * first and then an optional deny-set.
 */
package lansaren.ember.data.warehouse.filter;

import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.util.collections.generated.LongHashSet;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

final class AlphanumericFilter implements Predicate<TradeApiMessage> {

    private final ToLongFunction<TradeApiMessage>   extractor;
    private final LongHashSet                       includes;
    private final LongHashSet                       excludes;


    public AlphanumericFilter(ToLongFunction<TradeApiMessage> extractor, LongHashSet includes, LongHashSet excludes) {
        this.extractor = Objects.requireNonNull(extractor);
        this.includes = includes;
        this.excludes = excludes;
    }

    @Override
    public boolean test(TradeApiMessage message) {
        // The key is extracted once and reused for both set lookups.
        final long value = this.extractor.applyAsLong(message);

        // A null includes set admits every key, while a non-null set admits only its own members,
        // so an empty one admits nothing.
        if (this.includes != null && !this.includes.contains(value))
            return false;

        // Excludes win over includes, so a key present in both sets is rejected.
        if (this.excludes != null && this.excludes.contains(value))
            return false;

        return true;
    }

}
