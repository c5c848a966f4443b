// Stand-in for the order service's risk framework: a position factory that lets a monitor see the positions of a manager once activated.
package lansaren.ember.service.oms.position.observer;

import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.PositionFactory;
import lansaren.ember.service.oms.position.PositionManager;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.api.Position;

import java.util.List;
import java.util.function.BiConsumer;

public class PositionObserver implements PositionFactory {

    private final List<Projection> positionProjections;
    private volatile PositionManager manager;

    /** counterProjections and active are accepted for the caller's layout; positions become visible once activated. */
    public PositionObserver(List<Projection> positionProjections, List<Projection> counterProjections, boolean active) {
        this.positionProjections = positionProjections;
    }

    @Override
    public Position create(ConstProjectionPath path) {
        return new Position(path);
    }

    public void activate(PositionManager manager) {
        this.manager = manager;
    }

    /** Visits the positions of every observed projection; nothing before activation. */
    public <C> void visit(BiConsumer<Position, C> visitor, C cookie) {
        final PositionManager manager = this.manager;
        if (manager != null)
            for (Projection projection : positionProjections)
                manager.visit(projection, null, visitor, cookie);
    }
}
