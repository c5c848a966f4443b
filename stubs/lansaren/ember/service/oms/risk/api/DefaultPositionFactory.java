// Stand-in for the order service's risk framework: the plain position factory.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.PositionFactory;

public class DefaultPositionFactory implements PositionFactory {

    @Override
    public Position create(ConstProjectionPath path) {
        return new Position(path);
    }
}
