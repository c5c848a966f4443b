// Stand-in for the util library: a list of objects.
package lansaren.util.collections.generated;

import java.util.List;

public interface ObjectList<T> extends List<T> {

    default T getObjectNoRangeCheck(final int index) {
        return get(index);
    }
}
