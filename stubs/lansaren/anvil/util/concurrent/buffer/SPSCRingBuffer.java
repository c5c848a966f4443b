// Stand-in for the anvil utility library: single-producer single-consumer ring buffer (Agrona OneToOneRingBuffer).
package lansaren.anvil.util.concurrent.buffer;

import org.agrona.concurrent.ringbuffer.OneToOneRingBuffer;

public class SPSCRingBuffer extends AgronaRingBuffer {

    public SPSCRingBuffer(final int capacity) {
        super(capacity, OneToOneRingBuffer::new);
    }
}
