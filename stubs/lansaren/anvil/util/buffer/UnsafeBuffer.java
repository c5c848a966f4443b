// Stand-in for the anvil utility library: off-heap or on-heap buffer over Agrona's UnsafeBuffer.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public class UnsafeBuffer extends org.agrona.concurrent.UnsafeBuffer implements AtomicBuffer {

    public UnsafeBuffer() {
        super(new byte[0]);
    }

    public UnsafeBuffer(final ByteBuffer buffer) {
        super(buffer);
    }

    public UnsafeBuffer(final byte[] array) {
        super(array);
    }

    public static UnsafeBuffer allocateDirectAligned(final int capacity, final int alignment) {
        return new UnsafeBuffer(BufferUtil.allocateDirectAligned(capacity, alignment));
    }
}
