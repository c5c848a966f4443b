// Stand-in for the util library: map from long to double.
package lansaren.util.collections.generated;

import java.util.HashMap;

public class LongToDoubleHashMap {

    private final HashMap<Long, Double> map = new HashMap<>();

    public double get(final long key, final double defaultValue) {
        final Double value = map.get(key);
        return value != null ? value : defaultValue;
    }

    public void put(final long key, final double value) {
        map.put(key, value);
    }
}
