// Stand-in for the util library: set of texts, added and looked up as CharSequences.
package lansaren.util.collections;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class CharSequenceSet implements Iterable<CharSequence> {

    private final LinkedHashSet<CharSequence> set = new LinkedHashSet<>();

    public boolean add(final String text) {
        return set.add(text);
    }

    public boolean addCharSequence(final CharSequence text) {
        return set.add(text.toString());
    }

    public boolean containsCharSequence(final CharSequence text) {
        return text != null && set.contains(text.toString());
    }

    @Override
    public Iterator<CharSequence> iterator() {
        return set.iterator();
    }

    @Override
    public String toString() {
        return set.toString();
    }
}
