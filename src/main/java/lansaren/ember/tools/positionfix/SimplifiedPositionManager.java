/*
 * Keeps one SimplifiedPosition per projection path string and routes order submissions, order
 * events and correction marks to it. Order-driven calls create a missing position on first use
 * through the path function. Snapshots are applied only to positions that already exist; a
 * snapshot for an unseen path is logged and dropped. forEach and size expose the collected
 * positions.
 */
package lansaren.ember.tools.positionfix;

import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.op.EnrichedOrder;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.CharSequenceToObjectMapQuick;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

/**
 * Simple implementation of position manager for orders. Can compute realized PnL, average cost, etc.
 */
class SimplifiedPositionManager {
    private static final Log LOG = LogFactory.getLog(SimplifiedPositionManager.class);

    /**
     * Keys are the path strings from ProjectionPathFunction, stored as String copies.
     */
    private final CharSequenceToObjectMapQuick<SimplifiedPosition> positionsByProjectionPath = new CharSequenceToObjectMapQuick<>();

    private final ProjectionPathFunction projectionPathFunction;

    private final EngineSecurityMetadataService smp;

    public SimplifiedPositionManager(EngineSecurityMetadataService smp, ProjectionPathFunction projectionPathFunction) {
        this.projectionPathFunction = projectionPathFunction;
        this.smp = smp;
    }

    public void onNewOrderRequest(@NotNull Order order) {
        getOrCreatePosition(order).onOrderSubmitted(order);
    }

    public void onOrderEvent(@NotNull Order order, @NotNull OrderEvent event) {
        getOrCreatePosition(order).onOrderEvent(order, event);
    }

    public void onPositionSnapshot(PositionSnapshot snapshot) {
        CharSequence projectionPath = snapshot.getProjectionPath();
        // Snapshots never create positions, so a snapshot that arrives before any order for its
        // path is lost.
        SimplifiedPosition position = positionsByProjectionPath.get(projectionPath, null);
        if (position != null)
            position.onPositionSnapshot(snapshot);
        else
            LOG.warn("Encountered position reset message for non-existing projection path: %s").with(projectionPath);
    }

    public void markCorrected(EnrichedOrder order) {
        // Marking can create a new empty position if no order for this path was seen yet.
        getOrCreatePosition(order).markCorrected();
    }

    public void forEach(Consumer<SimplifiedPosition> consumer) {
        positionsByProjectionPath.forEach(consumer);
    }

    public int size() {
        return positionsByProjectionPath.size();
    }

    @Nonnull
    private SimplifiedPosition getOrCreatePosition(Order order) {
        // The lookup uses the string form, and the ConstProjectionPath is built only when that
        // path is new.
        CharSequence pathString = projectionPathFunction.getProjectionPathString(order);
        SimplifiedPosition result = positionsByProjectionPath.get(pathString, null);
        if (result == null) {
            result = new SimplifiedPosition(projectionPathFunction.getProjectionPath(order), smp);
            positionsByProjectionPath.put(pathString.toString(), result);
        }
        return result;
    }
}
