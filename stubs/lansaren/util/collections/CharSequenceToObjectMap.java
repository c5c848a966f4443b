// Stand-in for the util library: map keyed by the text of CharSequences.
package lansaren.util.collections;

import java.util.Collection;
import java.util.HashMap;

public class CharSequenceToObjectMap<V> {

    protected final HashMap<String, V> map = new HashMap<>();

    public V get(final CharSequence key) {
        return key == null ? null : map.get(key.toString());
    }

    public V put(final CharSequence key, final V value) {
        return map.put(key.toString(), value);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public Collection<V> values() {
        return map.values();
    }
}
