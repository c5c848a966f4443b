/*
 * Order-data filter that accepts every OrderData record, so nothing is filtered out.
 */
package lansaren.ember.data.warehouse.filter;

import lansaren.ember.warehouse.api.message.OrderData;

import java.util.function.Predicate;

public class DefaultOrderDataFilter implements Predicate<OrderData> {

    @Override
    public boolean test(OrderData orderData) {
        return true;
    }
}
