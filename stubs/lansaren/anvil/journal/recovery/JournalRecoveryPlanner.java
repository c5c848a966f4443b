// Stand-in for the anvil journal library: plans the recovery of a journal from its verification report, keeping every removed byte in a temporary folder.
package lansaren.anvil.journal.recovery;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.verification.JournalVerificationReport;
import lansaren.anvil.journal.verification.JournalVerificationReport.PartitionEntry;
import lansaren.anvil.journal.verification.JournalVerificationReport.PartitionStatus;
import lansaren.anvil.journal.verification.JournalVerificationReport.SnapshotEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class JournalRecoveryPlanner {
    private final JournalVerificationReport report;
    private final Path temp;

    public JournalRecoveryPlanner(JournalVerificationReport report, Path temp) {
        this.report = report;
        this.temp = temp;
    }

    /**
     * Returns null when the journal is sound. Otherwise the journal is cut back to the last sound record before the
     * first damaged partition: later partitions and the snapshots past that point are moved aside, the damaged
     * partition is copied aside and truncated, and the meta file gets the new end position.
     */
    public JournalRecoveryPlan plan() {
        if (report.isOk()) return null;
        JournalVerificationReport.MetaEntry meta = report.getMeta();
        if (meta == null || !meta.isOk()) {
            throw new IllegalStateException("Journal meta file is damaged, no recovery is possible: " + (meta == null ? "" : meta.getText()));
        }
        Path directory = report.getDirectory();
        int shift = Journal.partitionShift(meta.getPartitionSize());
        List<JournalRecoveryPlan.Step> steps = new ArrayList<>();
        List<Path> moved = new ArrayList<>();

        PartitionEntry damaged = null;
        for (PartitionEntry entry : report.getPartitions()) {
            if (entry.getStatus() != PartitionStatus.OK && entry.getStatus() != PartitionStatus.UNCOMMITTED) {
                damaged = entry;
                break;
            }
        }
        long end = meta.getConsumerPosition();
        if (damaged != null) {
            end = ((long) damaged.getPartition() << shift) + damaged.getFileOffset();
            for (PartitionEntry entry : report.getPartitions()) {
                Path file = entry.getFile();
                if (entry.getPartition() < damaged.getPartition() || !Files.exists(file)) continue;
                if (entry == damaged && damaged.getFileOffset() > 0) {
                    steps.add(JournalRecoveryPlan.copy(file, temp.resolve(file.getFileName())));
                    steps.add(JournalRecoveryPlan.truncate(file, damaged.getFileOffset()));
                } else {
                    steps.add(JournalRecoveryPlan.move(file, temp.resolve(file.getFileName())));
                }
                moved.add(file);
            }
            steps.add(JournalRecoveryPlan.copy(Journal.metaFile(directory), temp.resolve(Journal.metaFile(directory).getFileName())));
            steps.add(JournalRecoveryPlan.endPosition(directory, end));
        }
        for (PartitionEntry entry : report.getPartitions()) {
            if (entry.getStatus() == PartitionStatus.UNCOMMITTED && !moved.contains(entry.getFile())) {
                steps.add(JournalRecoveryPlan.move(entry.getFile(), temp.resolve(entry.getFile().getFileName())));
            }
        }
        for (SnapshotEntry entry : report.getSnapshots()) {
            long resume = ((long) JournalSnapshot.partition(entry.getFile()) + 1) << shift;
            if (!entry.isOk() || resume > end) steps.add(JournalRecoveryPlan.move(entry.getFile(), temp.resolve(entry.getFile().getFileName())));
        }
        return new JournalRecoveryPlan(steps);
    }
}
