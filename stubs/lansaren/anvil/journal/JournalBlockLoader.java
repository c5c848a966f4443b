// Stand-in for the anvil journal library: reads the raw bytes of the selected snapshot file and of the partitions, in blocks of at most one segment.
package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.concurrent.buffer.BlockHandler;

import java.nio.file.Path;

public class JournalBlockLoader extends JournalLoaderBase<BlockHandler, BlockHandler> {

    public JournalBlockLoader(Path directory, JournalSnapshotSelector selector) {
        super(directory, selector, false);
    }

    /** Hands the next block of the snapshot file over; returns false once the file is done. */
    public boolean readSnapshot(BlockHandler handler) {
        int length = fillSnapshot();
        if (length > 0) {
            handler.onBlock(view, 0, length);
            snapshotFilePosition += length;
        }
        return snapshotFilePosition < snapshotSize();
    }

    /** Hands the next block up to positionEnd over; returns false once positionEnd is reached. */
    public boolean readJournal(BlockHandler handler, long positionEnd) {
        int length = fillJournal(positionEnd);
        if (length > 0) {
            handler.onBlock(view, 0, length);
            position(position + length);
        }
        return position < positionEnd;
    }
}
