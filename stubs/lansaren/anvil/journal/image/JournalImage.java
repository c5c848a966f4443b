// Stand-in for the anvil journal library: the server's own journal, a writer that also watches the free disk space (warn and error thresholds in bytes).
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class JournalImage extends JournalWriter {
    private static final Log LOG = LogFactory.getLog(JournalImage.class);

    private final long storageThresholdWarn;
    private final long storageThresholdError;
    private int checkedPartition = -1;

    public JournalImage(Path directory, int version, int segmentCount, int segmentSize, long partitionSize, long creationTime,
                        boolean checksum, long storageThresholdWarn, long storageThresholdError) {
        super(directory, version, segmentCount, segmentSize, partitionSize, creationTime, checksum);
        this.storageThresholdWarn = storageThresholdWarn;
        this.storageThresholdError = storageThresholdError;
    }

    public Path directory() {
        return directory;
    }

    /** Checks the free space once per partition before writing; below the error threshold nothing is written. */
    @Override
    public void write(int messageType, MutableBuffer buffer, int offset, int length) {
        int partition = Journal.partition(position, partitionShift);
        if (partition != checkedPartition) {
            long free;
            try {
                free = Files.getFileStore(directory).getUsableSpace();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (free < storageThresholdError) {
                throw new IllegalStateException("Journal storage is below the error threshold: " + free + " < " + storageThresholdError);
            }
            if (free < storageThresholdWarn) {
                LOG.warn("Journal storage is below the warning threshold: %s < %s").with(free).with(storageThresholdWarn);
            }
            checkedPartition = partition;
        }
        super.write(messageType, buffer, offset, length);
    }
}
