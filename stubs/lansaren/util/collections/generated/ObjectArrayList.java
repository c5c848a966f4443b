// Stand-in for the util library: array-backed list of objects.
package lansaren.util.collections.generated;

import java.util.ArrayList;

public class ObjectArrayList<T> extends ArrayList<T> implements ObjectList<T> {

    public ObjectArrayList() {
    }

    public ObjectArrayList(final int capacity) {
        super(capacity);
    }
}
