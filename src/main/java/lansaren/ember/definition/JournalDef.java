/*
 * A mutable holder for journal settings: a directory, segment count and size, partition size, a
 * checksum flag and warn and error storage thresholds. Every field starts at the Java default
 * (null, zero or false), and nothing here checks values or how they relate, such as warn being
 * below error. Readers must therefore handle unset or inconsistent values themselves.
 */
package lansaren.ember.definition;

import java.nio.file.Path;

public final class JournalDef {
    private Path directory;
    private int segmentCount;
    /**
     * segmentSize is an int while partitionSize is a long, so only partition sizes can go beyond
     * the int range.
     */
    private int segmentSize;
    private long partitionSize;
    private boolean checksum;

    private long storageThresholdWarn;
    private long storageThresholdError;

    public Path getDirectory() {
        return directory;
    }

    public void setDirectory(Path directory) {
        this.directory = directory;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    public long getPartitionSize() {
        return partitionSize;
    }

    public void setPartitionSize(long partitionSize) {
        this.partitionSize = partitionSize;
    }

    public boolean isChecksum() {
        return checksum;
    }

    public void setChecksum(boolean checksum) {
        this.checksum = checksum;
    }

    public long getStorageThresholdWarn() {
        return storageThresholdWarn;
    }

    public void setStorageThresholdWarn(long storageThresholdWarn) {
        this.storageThresholdWarn = storageThresholdWarn;
    }

    public long getStorageThresholdError() {
        return storageThresholdError;
    }

    public void setStorageThresholdError(long storageThresholdError) {
        this.storageThresholdError = storageThresholdError;
    }
}
