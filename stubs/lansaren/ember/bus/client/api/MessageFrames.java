// Stand-in for the message bus client library: a message's bus frame, [type:int][binary message], and its decoding.
package lansaren.ember.bus.client.api;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.EmberEncoder;

public final class MessageFrames {

    public static final int TYPE_LENGTH = 4;

    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(1024);
    private final EmberDecoder decoder = new EmberDecoder();

    /** Encodes the frame at offset 0 of buffer() and returns its length. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int encode(Object message) {
        final MonoEncoder encoder = EmberEncoder.INSTANCE.getEncoder(message);
        if (encoder == null)
            throw new IllegalArgumentException("No binary form for " + message.getClass().getName());
        buffer.putInt(0, encoder.getMessageType());
        return TYPE_LENGTH + encoder.encode(message, buffer, TYPE_LENGTH);
    }

    public MutableBuffer buffer() {
        return buffer;
    }

    /** Decodes a frame; null for an unknown type. */
    public Object decode(Buffer frame, int offset) {
        return decoder.decode(frame.getInt(offset), frame, offset + TYPE_LENGTH);
    }
}
