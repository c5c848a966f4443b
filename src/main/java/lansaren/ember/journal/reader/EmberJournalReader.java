package lansaren.ember.journal.reader;

import java.util.function.Consumer;

/**
 * Implementations hold an open journal or file until close is called.
 */
public interface EmberJournalReader extends AutoCloseable {

    /**
     * Read the next message from journal, if there is no more data it will return false.
     * @param consumer consumer object
     * @return true if message read or false if end of journal reached before any bytes were read
     */
    boolean read(Consumer<Object> consumer);
}
