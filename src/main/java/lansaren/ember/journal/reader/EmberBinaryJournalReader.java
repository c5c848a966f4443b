/*
 * Decodes the binary messages of a loaded journal one at a time and hands each decoded object to a
 * caller-supplied consumer. The loader calls back into onMessage through a handler bound once at
 * construction, so read stores the consumer in a field before each loader call. Each callback
 * wraps the raw bytes, then decodes them with the current-format or version-aware decoder. Unless
 * sequence upkeep is disabled, it then checks or stamps the trade message sequence before
 * delivery.
 */
package lansaren.ember.journal.reader;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.message.SequenceFiller;
import lansaren.anvil.message.SequenceReset;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.trade.MutableTradeApiMessage;

import java.util.function.Consumer;

public class EmberBinaryJournalReader implements EmberJournalReader {
    private final EmberDecoder decoder = new EmberDecoder();
    private final JournalLoader loader;
    private final MessageHandler handler = this::onMessage;
    private final MutableBuffer wrapper = new UnsafeBuffer();
    private final boolean maintainSequence;

    private Consumer<Object> consumer;
    private long sequence;
    private final int journalVersion;
    private final boolean currentJournal;

    public EmberBinaryJournalReader(JournalLoader loader) {
        this(loader, true);
    }

    public EmberBinaryJournalReader(JournalLoader loader, boolean maintainSequence) {
        this.loader = loader;
        journalVersion = loader.version();
        // Journals written in the application's own format skip the version-aware decode path.
        currentJournal = EmberAppInfo.JOURNAL_VERSION == journalVersion;
        this.maintainSequence = maintainSequence;
    }

    @Override
    public boolean read(Consumer<Object> consumer) {
        this.consumer = consumer;
        // A negative result from the loader is reported as the end of the journal.
        return loader.read(handler) >= 0;
    }

    @Override
    public void close() {
        loader.close();
    }

    private void onMessage(int messageType, Buffer buffer, int offset, int length) {
        // The counter advances even for messages that decode to null and are never delivered.
        sequence++;

        Object message = decode(messageType, buffer, offset, length);
        if (message != null) {
            updateSequence(message);

            consumer.accept(message);
        }
    }

    private void updateSequence(Object message) {
        if (!maintainSequence) {
            return;
        }
        if (message instanceof MutableTradeApiMessage) {
            MutableTradeApiMessage m = (MutableTradeApiMessage) message;
            if (m.hasSequence()) {
                long actual = m.getSequence();
                // A trade message may jump the sequence forward but not back. For example, with
                // the counter at 5, a message carrying 7 sets it to 7, while one carrying 3
                // throws.
                if (actual < sequence) {
                    throw new IllegalArgumentException("Sequence: " + sequence + " more than in message: " + actual);
                }
                sequence = actual;
            } else {
                // Messages without their own sequence are stamped with the counter value, for
                // example 8 right after a message that carried 7.
                m.setSequence(sequence);
            }
        } else if (message instanceof SequenceReset) {
            SequenceReset sr = (SequenceReset) message;
            sequence = sr.getSequence();
        } else if (message instanceof SequenceFiller) {
            SequenceFiller sf = (SequenceFiller) message;
            sequence += sf.getDelta();
        }
    }

    private Object decode(int messageType, Buffer buffer, int offset, int length) {
        // The wrapper is a view of just this message's bytes, so decoding starts at offset 0
        // within it.
        wrapper.wrap(buffer, offset, length);

        return currentJournal ? decoder.decode(messageType, wrapper, 0) :
                decoder.decode(messageType, wrapper, 0, journalVersion)
        ;
    }
}
