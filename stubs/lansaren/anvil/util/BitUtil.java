// Stand-in for the anvil utility library: bit helpers.
package lansaren.anvil.util;

import java.nio.ByteOrder;

public final class BitUtil {

    public static final ByteOrder NATIVE_BYTE_ORDER = ByteOrder.nativeOrder();

    private BitUtil() {
    }

    public static int nextPowerOfTwo(final int value) {
        return org.agrona.BitUtil.findNextPositivePowerOfTwo(value);
    }

    /** @return the 8 bits of the value, most significant first */
    public static String toBinaryString(final byte value) {
        final String bits = Integer.toBinaryString(value & 0xFF);
        return "00000000".substring(bits.length()) + bits;
    }
}
