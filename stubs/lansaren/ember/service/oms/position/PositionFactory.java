// Stand-in for the order service's risk framework: makes the position object kept for a projection path.
package lansaren.ember.service.oms.position;

import lansaren.ember.service.oms.risk.api.Position;

public interface PositionFactory {

    Position create(ConstProjectionPath path);
}
