// Stand-in for the order service's risk framework: the position factory of a monitor.
package lansaren.ember.service.oms.position.observer;

import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.PositionFactory;
import lansaren.ember.service.oms.position.PositionManager;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.api.Position;

import java.util.List;

public class PositionObserver implements PositionFactory {

    /** The projections and active are accepted for the caller's layout. */
    public PositionObserver(List<Projection> positionProjections, List<Projection> counterProjections, boolean active) {
    }

    @Override
    public Position create(ConstProjectionPath path) {
        return new Position(path);
    }

    public void activate(PositionManager manager) {
    }
}
