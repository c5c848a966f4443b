/*
 * Checks that a journal writer, reader or loader has the journal version this app expects, and
 * throws IllegalArgumentException when it differs.
 */
package lansaren.ember.journal;

import lansaren.anvil.journal.JournalLoaderBase;
import lansaren.anvil.journal.JournalReaderBase;
import lansaren.anvil.journal.JournalWriterBase;
import lansaren.ember.app.EmberAppInfo;

public final class EmberJournalVerifier {
    public static void verify(JournalWriterBase journal) {
        verify(journal.version());
    }

    public static void verify(JournalReaderBase journal) {
        verify(journal.version());
    }

    public static void verify(JournalLoaderBase<?, ?> journal) {
        verify(journal.version());
    }

    /**
     * All three public overloads pass their journal's version here. For example, version 3 against
     * an expected 4 fails with a message naming both numbers.
     */
    private static void verify(int version) {
        if (version != EmberAppInfo.JOURNAL_VERSION) {
            throw new IllegalArgumentException("Ember journal version: " + version +
                    " doesn't match expected: " + EmberAppInfo.JOURNAL_VERSION);
        }
    }

}
