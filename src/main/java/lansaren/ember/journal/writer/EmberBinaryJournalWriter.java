/*
 * Serializes message objects into a binary journal. Each object's encoder, looked up by its type,
 * writes into one reusable direct buffer, and the encoded bytes are then appended under that
 * encoder's message type. When the journal's version differs from the application's current
 * version, the version-aware encode path is used.
 */
package lansaren.ember.journal.writer;

import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.message.EmberEncoder;

public class EmberBinaryJournalWriter implements EmberJournalWriter {
    private final JournalWriter writer;
    /**
     * A 64 KiB direct buffer, 128-byte aligned, reused and overwritten by every `write`, so calls
     * must not overlap.
     */
    private final MutableBuffer buffer = UnsafeBuffer.allocateDirectAligned(65_536, 128);

    private final int journalVersion;
    private final boolean currentJournal;

    public EmberBinaryJournalWriter(JournalWriter writer) {
        this.writer = writer;
        this.journalVersion = writer.version();
        // Decided once from the wrapped writer's version, so each write avoids the per-version
        // branch inside the encoder.
        this.currentJournal = EmberAppInfo.JOURNAL_VERSION == journalVersion;
    }

    @Override
    public void write(Object object) {
        MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(object);
        MutableBuffer buffer = this.buffer;
        int messageType = encoder.getMessageType();
        // Both encode paths start at offset 0 and return the encoded length, which bounds the
        // bytes passed to the journal.
        int messageLength = currentJournal ?
                encoder.encode(object, buffer, 0) : encoder.encode(object, buffer, 0, journalVersion);

        writer.write(messageType, buffer, 0, messageLength);
    }

    @Override
    public void close() {
        writer.close();
    }
}
