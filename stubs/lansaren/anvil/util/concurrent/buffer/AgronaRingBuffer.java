// Stand-in for the anvil utility library: ring buffer handing on to Agrona's ring buffers.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.agrona.BitUtil;
import org.agrona.concurrent.ringbuffer.RingBufferDescriptor;

import java.nio.ByteBuffer;
import java.util.function.Function;

abstract class AgronaRingBuffer implements RingBuffer {

    private final UnsafeBuffer buffer;
    private final org.agrona.concurrent.ringbuffer.RingBuffer ring;

    AgronaRingBuffer(final int capacity, final Function<UnsafeBuffer, org.agrona.concurrent.ringbuffer.RingBuffer> factory) {
        final int length = BitUtil.findNextPositivePowerOfTwo(capacity) + RingBufferDescriptor.TRAILER_LENGTH;
        this.buffer = new UnsafeBuffer(ByteBuffer.allocateDirect(length));
        this.ring = factory.apply(buffer);
    }

    @Override
    public int claim(final int messageType, final int length) {
        final int index = ring.tryClaim(messageType, length);
        return index < 0 ? index : index - HEADER_LENGTH;
    }

    @Override
    public void commit(final int recordOffset) {
        ring.commit(recordOffset + HEADER_LENGTH);
    }

    @Override
    public boolean write(final int messageType, final Buffer source, final int offset, final int length) {
        return ring.write(messageType, source, offset, length);
    }

    @Override
    public int read(final MessageHandler handler) {
        return read(handler, Integer.MAX_VALUE);
    }

    @Override
    public int read(final MessageHandler handler, final int limit) {
        return ring.read((type, buf, offset, length) -> handler.onMessage(type, buffer, offset, length), limit);
    }

    @Override
    public AtomicBuffer buffer() {
        return buffer;
    }
}
