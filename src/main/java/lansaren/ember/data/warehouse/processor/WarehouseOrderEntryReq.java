/*
 * Extends an order entry record so that, when it is filled from a new or replace request, it also
 * keeps ReusableCustomAttribute wrappers for that request's custom attributes. The wrappers are
 * added before the base class copies the rest of the request, and clear empties the list, so a
 * reused entry starts with none.
 */
package lansaren.ember.data.warehouse.processor;

import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.util.ReusableCustomAttribute;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

/**
 * Remembers custom attributes of new and replace requests.
 */
public class WarehouseOrderEntryReq extends OrderEntryReq {

    /**
     * Attributes from each copyFrom call build up here until clear, and WarehouseOrderProcessor
     * reads them when the order closes.
     */
    private final ObjectArrayList<ReusableCustomAttribute> customAttributes = new ObjectArrayList<>();

    public ObjectArrayList<ReusableCustomAttribute> getAttributes() {
        return customAttributes;
    }

    @Override
    public OrderEntryReq copyFromSubmit(Order order, OrderNewRequest request) {
        rememberCustomAttributes(request);
        return super.copyFromSubmit(order, request);
    }

    @Override
    public OrderEntryReq copyFromReplace(Order order, OrderReplaceRequest request) {
        rememberCustomAttributes(request);
        return super.copyFromReplace(order, request);
    }

    /**
     * A request without attributes adds nothing; one with attributes adds one wrapped entry per
     * attribute in list order, so two attributes give two entries.
     */
    private void rememberCustomAttributes(OrderRequest request) {
        if (request.hasAttributes()) {
            ObjectList<CustomAttribute> attributes = request.getAttributes();
            for (int i = 0; i < attributes.size(); i++) {
                customAttributes.add(new ReusableCustomAttribute(attributes.get(i)));
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        customAttributes.clear();
    }

}
