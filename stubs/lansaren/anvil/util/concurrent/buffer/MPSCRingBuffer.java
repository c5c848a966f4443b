// Stand-in for the anvil utility library: multi-producer single-consumer ring buffer (Agrona ManyToOneRingBuffer).
package lansaren.anvil.util.concurrent.buffer;

import org.agrona.concurrent.ringbuffer.ManyToOneRingBuffer;

public class MPSCRingBuffer extends AgronaRingBuffer {

    public MPSCRingBuffer(final int capacity) {
        super(capacity, ManyToOneRingBuffer::new);
    }
}
