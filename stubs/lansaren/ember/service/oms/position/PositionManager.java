// Stand-in for the order service's risk framework: the positions kept per position projection.
package lansaren.ember.service.oms.position;

import lansaren.ember.service.oms.risk.api.Position;

import java.util.function.BiConsumer;

public interface PositionManager {

    Iterable<Projection> getPositionProjections();

    /** Visits the positions of the projection; filter, when given, keeps those whose path matches it. */
    <C> void visit(Projection projection, ProjectionPath filter, BiConsumer<Position, C> visitor, C cookie);

    /** Sets (or with relative, adds to) the position at the path; a NaN/NULL value leaves that field unchanged. */
    void adjustPosition(ProjectionPath path, boolean relative, long size, long averageCost, long realizedPnL);

    /** Daily resets clear realized P&L; other resets clear whole positions. ROOT resets every projection. */
    void resetPosition(Projection projection, boolean daily, long timestamp);
}
