// Stand-in for the anvil utility library: buffer helpers.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    public static ByteBuffer allocateDirectAligned(final int capacity, final int alignment) {
        return org.agrona.BufferUtil.allocateDirectAligned(capacity, alignment);
    }

    public static String toString(final Buffer buffer, final int offset, final int length) {
        return buffer.getStringWithoutLengthAscii(offset, length);
    }
}
