/*
 * Common contract for the binary and JSON journal writers.
 */
package lansaren.ember.journal.writer;

public interface EmberJournalWriter extends AutoCloseable {
    void write(Object object);
}
