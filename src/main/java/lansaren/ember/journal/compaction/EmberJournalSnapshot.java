/*
 * Encodes message objects into one reusable direct buffer and hands each encoded message, with its
 * type, to a journal snapshot writer.
 */
package lansaren.ember.journal.compaction;

import lansaren.anvil.journal.snapshot.JournalSnapshotWriter;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ember.message.EmberEncoder;

public final class EmberJournalSnapshot {
    private final JournalSnapshotWriter writer;
    private final MutableBuffer buffer;

    public EmberJournalSnapshot(JournalSnapshotWriter writer) {
        this.writer = writer;
        // The buffer is sized to the writer's maximum message length, aligned to 128 bytes, and
        // reused for every message.
        this.buffer = UnsafeBuffer.allocateDirectAligned(writer.maxMessageLength(), 128);
    }

    public void write(Object message) {
        // The encoder is picked from the message's runtime type, so the cast to
        // MonoEncoder<Object> is unchecked.
        @SuppressWarnings("unchecked") MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(message);
        int messageType = encoder.getMessageType();
        // Each call overwrites the buffer from offset 0, so the encoded bytes stay valid only
        // until the next write.
        int messageLength = encoder.encode(message, buffer, 0);
        writer.write(messageType, buffer, 0, messageLength);
    }
}
