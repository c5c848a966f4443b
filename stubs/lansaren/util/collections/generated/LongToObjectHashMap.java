// Stand-in for the util library: map from long to object (Agrona Long2ObjectHashMap), iterable over its values.
package lansaren.util.collections.generated;

import org.agrona.collections.Long2ObjectHashMap;

import java.util.Iterator;

public class LongToObjectHashMap<V> implements Iterable<V> {

    private final Long2ObjectHashMap<V> map = new Long2ObjectHashMap<>();

    public V get(final long key, final V defaultValue) {
        final V value = map.get(key);
        return value != null ? value : defaultValue;
    }

    public void put(final long key, final V value) {
        map.put(key, value);
    }

    public void clear() {
        map.clear();
    }

    /** @return a snapshot of the keys */
    public LongEnumeration keys() {
        final long[] keys = new long[map.size()];
        final Long2ObjectHashMap<V>.KeyIterator iterator = map.keySet().iterator();
        for (int i = 0; i < keys.length; i++)
            keys[i] = iterator.nextLong();

        return new LongEnumeration() {
            private int index;

            public boolean hasMoreElements() {
                return index < keys.length;
            }

            public long nextLongElement() {
                return keys[index++];
            }
        };
    }

    @Override
    public Iterator<V> iterator() {
        return map.values().iterator();
    }
}
