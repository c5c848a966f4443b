// Stand-in for the anvil journal library: reads the records of a journal from the selected snapshot on and follows what a writer appends later.
package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

import java.nio.file.Path;

public class JournalLoader extends JournalLoaderBase<MessageHandler, MessageHandler> {
    private final boolean checksum;
    private final boolean snapshotChecksum;
    private boolean snapshotDone;

    public JournalLoader(Path directory, JournalSnapshotSelector selector) {
        this(directory, selector, false);
    }

    /** A loader may always read while a writer appends; the flag is kept for the callers that ask for it. */
    public JournalLoader(Path directory, JournalSnapshotSelector selector, boolean allowConcurrentRead) {
        super(directory, selector, true);
        this.checksum = checksum();
        this.snapshotChecksum = hasSnapshot() && JournalSnapshot.checksum(snapshotFile());
        this.snapshotDone = !hasSnapshot();
    }

    /** Reads from the given position on, without a snapshot. */
    public JournalLoader(Path directory, long position) {
        super(directory, position);
        this.checksum = checksum();
        this.snapshotChecksum = false;
        this.snapshotDone = true;
    }

    /** Returns the number of records handled (0 when only padding was passed), or -1 when no record is left for now. */
    public int read(MessageHandler handler) {
        return read(handler, Integer.MAX_VALUE);
    }

    public int read(MessageHandler handler, int limit) {
        if (!snapshotDone) {
            int read = readSnapshot(handler, limit);
            if (read >= 0) return read;
        }
        return readJournal(handler, limit);
    }

    public int readSnapshot(MessageHandler handler) {
        return readSnapshot(handler, Integer.MAX_VALUE);
    }

    private int readSnapshot(MessageHandler handler, int limit) {
        int length = snapshotDone ? 0 : fillSnapshot();
        if (length == 0) {
            snapshotDone = true;
            return -1;
        }
        int count = 0;
        int offset = 0;
        while (count < limit && length - offset >= Journal.FRAME_HEADER) {
            int frameLength = checkFrame(offset, length - offset, snapshotChecksum, true);
            if (frameLength == 0) break;
            handler.onMessage(chunk.getInt(offset + 4), view, offset + Journal.FRAME_HEADER, frameLength - Journal.FRAME_HEADER);
            offset += frameLength;
            count++;
        }
        if (offset == 0) throw new IllegalStateException("Snapshot is cut short: " + snapshotFile());
        snapshotFilePosition += offset;
        return count;
    }

    public int readJournal(MessageHandler handler) {
        return readJournal(handler, Integer.MAX_VALUE);
    }

    private int readJournal(MessageHandler handler, int limit) {
        if (position >= positionEndCache && position >= refreshPositionEnd()) return -1;
        int length = fillJournal(positionEndCache);
        int count = 0;
        int offset = 0;
        while (count < limit && offset < length) {
            if (length - offset < Journal.FRAME_HEADER) {
                offset = length;
                break;
            }
            int frameLength = checkFrame(offset, length - offset, checksum, false);
            int type = chunk.getInt(offset + 4);
            if (type != Journal.PADDING_TYPE) {
                handler.onMessage(type, view, offset + Journal.FRAME_HEADER, frameLength - Journal.FRAME_HEADER);
                count++;
            }
            offset += frameLength;
        }
        position(position + offset);
        return count;
    }

    /** Returns the frame's length, or 0 when a snapshot frame continues in the next chunk. */
    private int checkFrame(int offset, int available, boolean checksum, boolean partial) {
        int frameLength = chunk.getInt(offset);
        int type = chunk.getInt(offset + 4);
        if (frameLength < Journal.FRAME_HEADER || frameLength > segmentSize || (!partial && frameLength > available)) {
            throw new IllegalStateException("Corrupted journal record at " + (partial ? "snapshot offset " + (snapshotFilePosition + offset) : "position " + (position + offset)) + ": length " + frameLength);
        }
        if (frameLength > available) return 0;
        if (checksum && type != Journal.PADDING_TYPE &&
                Journal.checksum(chunk, offset + Journal.FRAME_HEADER, frameLength - Journal.FRAME_HEADER) != chunk.getInt(offset + 8)) {
            throw new IllegalStateException("Checksum mismatch of journal record at " + (partial ? "snapshot offset " + (snapshotFilePosition + offset) : "position " + (position + offset)));
        }
        return frameLength;
    }
}
