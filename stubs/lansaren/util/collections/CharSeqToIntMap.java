// Stand-in for the util library: map from the text of CharSequences to int.
package lansaren.util.collections;

import java.util.HashMap;

public class CharSeqToIntMap<K extends CharSequence> {

    private final HashMap<String, Integer> map = new HashMap<>();

    public void put(final CharSequence key, final int value) {
        map.put(key.toString(), value);
    }

    /** @return the value, or the default for a missing or null key */
    public int get(final CharSequence key, final int defaultValue) {
        final Integer value = key == null ? null : map.get(key.toString());
        return value != null ? value : defaultValue;
    }
}
