/*
 * Holds optional include and exclude string lists and turns them into an AlphanumericFilter. Each
 * set in that filter holds the AlphanumericCodec long encoding of every string, so the filter
 * compares encoded keys and not the strings themselves.
 */
package lansaren.ember.data.warehouse.filter;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.util.collections.generated.LongHashSet;

import java.util.List;
import java.util.function.ToLongFunction;

public final class AlphanumericFilterFactory {
    @Optional
    private List<String>    includes;

    @Optional
    private List<String>    excludes;


    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }

    /**
    * @return <code>null</code> if no includes/excludes are defined
    */
    public AlphanumericFilter create(ToLongFunction<TradeApiMessage> extractor) {
        // With neither list set there is nothing to filter, so null is returned;
        // DefaultMessageDataFilter treats a null source filter as accepting everything.
        if (this.includes == null && this.excludes == null)
            return null;

        // Each list is converted on its own, and a list that is not set stays null so the filter
        // skips that check.
        return new AlphanumericFilter(extractor, toAlphanumericSet(this.includes), toAlphanumericSet(this.excludes));
    }


    private static LongHashSet toAlphanumericSet(List<String> list) {
        if (list == null)
            return null;

        // The set is sized from the list, and duplicate strings encode to the same long, so they
        // collapse into one entry.
        final LongHashSet set = new LongHashSet(list.size());

        for (String string : list) {
            AlphanumericCodec.verifyNotEmpty(string);
            long alphanumeric = AlphanumericCodec.encode(string);
            set.add(alphanumeric);
        }

        return set;
    }

}
