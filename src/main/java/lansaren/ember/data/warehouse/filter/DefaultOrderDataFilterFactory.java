/*
 * Factory that returns a new pass-everything DefaultOrderDataFilter on each create call.
 */
package lansaren.ember.data.warehouse.filter;

import lansaren.anvil.util.Factory;

public class DefaultOrderDataFilterFactory implements Factory<DefaultOrderDataFilter> {

    @Override
    public DefaultOrderDataFilter create() {
        return new DefaultOrderDataFilter();
    }
}
