/*
 * Maps an order to its position key, as a text path and as a ConstProjectionPath.
 */
package lansaren.ember.tools.positionfix;

import lansaren.ember.service.data.Order;
import lansaren.ember.service.oms.position.ConstProjectionPath;

interface ProjectionPathFunction {
    CharSequence getProjectionPathString(Order order);
    ConstProjectionPath getProjectionPath(Order order);
}
