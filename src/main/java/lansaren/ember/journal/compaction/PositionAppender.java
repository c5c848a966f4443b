/*
 * Writes position snapshot messages for every position of each position projection, reusing one
 * mutable message. The last record of a projection is known only when visiting ends. So each visit
 * writes the previously held record and loads the new one, and after() writes the held record with
 * last set. Example: three positions cause writes on the 2nd and 3rd visits, then one with last
 * true; zero positions write nothing.
 */
package lansaren.ember.journal.compaction;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.message.trade.oms.MutablePositionSnapshot;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.api.Position;

import java.util.function.BiConsumer;

final class PositionAppender {

    private final MutablePositionSnapshot snapshot = new MutablePositionSnapshot();
    private final AsciiStringBuilder projectionPath = new AsciiStringBuilder();
    private final BiConsumer<Position, Object> consumer = (position, o) -> append(position);
    private final EmberJournalSnapshot writer;
    private final RiskManager riskManager;
    /**
     * Number of positions visited in the current projection; it is reset by before().
     */
    private int count;

    public PositionAppender(EmberJournalSnapshot writer, RiskManager riskManager) {
        this.writer = writer;
        this.riskManager = riskManager;
    }

    public void append() {
        for (Projection projection : riskManager.getPositionProjections()) {
            before(projection);
            riskManager.visit(projection, null, consumer, null);
            after();
        }
    }

    private void before(Projection projection) {
        this.count = 0;
        this.snapshot.setLast(false);
        // One timestamp is taken per projection and shared by all of its records, since setters in
        // append() do not touch it.
        this.snapshot.setTimestamp(System.currentTimeMillis());
    }

    private void after() {
        if (count > 0) {
            snapshot.setLast(true);
            writer.write(snapshot);
        }
    }

    private void append(Position position) {
        count += 1;

        // On the first position nothing is written yet; the record loaded last time is only
        // written once a following position proves it isn't last.
        if (count > 1) {
            writer.write(snapshot);
        }

        // The builder is cleared first because appendPath adds to whatever it already holds.
        projectionPath.clear();
        position.getProjectionPath().appendPath(projectionPath);

        snapshot.setProjectionPath(projectionPath);
        snapshot.setSize(position.getActualPositionSize());
        snapshot.setRealizedPnL(position.getRealizedPnL());
        snapshot.setAverageCost(position.getAvgCost());
        snapshot.setRelative(false);
    }
}
