// Stand-in for the order service's risk framework: a named limit and its check of an order against the limit value of a risk table row.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.oms.position.ConstProjectionPath;

public interface RiskLimitDefinition {

    String getName();

    /**
     * @param limit    the row's limit value (decimal), never NULL
     * @param path     the order's path in the table's projection
     * @param quantity the order's quantity (decimal)
     * @param position the position at the path when the table keeps positions, else null
     * @return the reject reason, or null when the order is within the limit
     */
    CharSequence check(long limit, ConstProjectionPath path, boolean buy, long quantity, long timestamp, Position position);
}
