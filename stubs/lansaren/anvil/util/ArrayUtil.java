// Stand-in for the anvil utility library: array constants.
package lansaren.anvil.util;

public final class ArrayUtil {

    public static final long[] EMPTY_LONG_ARRAY = new long[0];

    private ArrayUtil() {
    }
}
