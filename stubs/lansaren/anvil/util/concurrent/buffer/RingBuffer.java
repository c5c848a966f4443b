// Stand-in for the anvil utility library: message ring buffer; records carry an 8-byte header before the payload.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import org.agrona.concurrent.ringbuffer.RecordDescriptor;

public interface RingBuffer {

    int HEADER_LENGTH = RecordDescriptor.HEADER_LENGTH;

    /** @return the record offset (payload at offset + 8), or a negative value when full */
    int claim(int messageType, int length);

    void commit(int recordOffset);

    boolean write(int messageType, Buffer buffer, int offset, int length);

    int read(MessageHandler handler);

    int read(MessageHandler handler, int limit);

    AtomicBuffer buffer();
}
