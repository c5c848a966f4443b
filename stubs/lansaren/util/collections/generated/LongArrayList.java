// Stand-in for the util library: growable list of primitive longs.
package lansaren.util.collections.generated;

import java.util.Arrays;

public class LongArrayList {

    private long[] values;
    private int size;

    public LongArrayList(final int capacity) {
        this.values = new long[Math.max(capacity, 4)];
    }

    public int size() {
        return size;
    }

    public long getLong(final int index) {
        if (index >= size)
            throw new IndexOutOfBoundsException(index + " >= " + size);
        return values[index];
    }

    public void addAll(final long[] source, final int offset, final int length) {
        ensureCapacity(size + length);
        System.arraycopy(source, offset, values, size, length);
        size += length;
    }

    public void sort() {
        Arrays.sort(values, 0, size);
    }

    private void ensureCapacity(final int capacity) {
        if (capacity > values.length)
            values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
    }
}
