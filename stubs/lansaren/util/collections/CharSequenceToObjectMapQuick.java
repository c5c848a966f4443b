// Stand-in for the util library: map keyed by the text of CharSequences, with a default on lookup.
package lansaren.util.collections;

import java.util.function.Consumer;

public class CharSequenceToObjectMapQuick<V> extends CharSequenceToObjectMap<V> {

    public V get(final CharSequence key, final V defaultValue) {
        final V value = get(key);
        return value != null ? value : defaultValue;
    }

    public void forEach(final Consumer<V> consumer) {
        map.values().forEach(consumer);
    }
}
