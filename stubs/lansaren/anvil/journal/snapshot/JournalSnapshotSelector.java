// Stand-in for the anvil journal library: chooses the snapshot file a loader starts from.
package lansaren.anvil.journal.snapshot;

import java.nio.file.Path;
import java.util.List;

@FunctionalInterface
public interface JournalSnapshotSelector {

    /** Returns the chosen snapshot file of the journal folder, or null to start from the first partition. */
    Path select(Path directory);

    static JournalSnapshotSelector earliest() {
        return directory -> {
            List<Path> snapshots = JournalSnapshot.snapshots(directory);
            return snapshots.isEmpty() ? null : snapshots.get(0);
        };
    }

    static JournalSnapshotSelector latest() {
        return directory -> {
            List<Path> snapshots = JournalSnapshot.snapshots(directory);
            return snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
        };
    }

    /** The latest snapshot that a reader resuming at the given partition may start from (its partition is lower). */
    static JournalSnapshotSelector nearest(int partition) {
        return directory -> {
            Path result = null;
            for (Path snapshot : JournalSnapshot.snapshots(directory)) {
                if (JournalSnapshot.partition(snapshot) < partition) result = snapshot;
            }
            return result;
        };
    }
}
