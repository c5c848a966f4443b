// Stand-in for the anvil journal library: builds a snapshot from the journal's records, replayed to it once per phase.
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.util.buffer.Buffer;

public interface JournalSnapshotProcessor {

    void onBegin(JournalSnapshotWriter writer);

    void onPhaseBegin();

    void onMessage(int messageType, Buffer buffer, int offset, int length);

    void onPhaseComplete();

    /** Asked after each phase: true replays the same records once more. */
    boolean oneMorePhase();

    void onComplete();
}
