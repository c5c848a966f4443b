// Stand-in for the anvil journal library: anything that reads a journal of a given format version.
package lansaren.anvil.journal;

public interface JournalReaderBase {
    int version();
}
