/*
 * Tracks orders through EnrichingOrderProcessor and, when an order reaches its final state, writes
 * one flattened OrderData record to a loader. Handling a new order request attaches the
 * deactivation callback; DataWarehouseOrder later calls back into onFinalOrder, which fills a
 * single reused OrderDataBean from the order, its first and latest entry requests and the final
 * event. Reject details sit on the order only during the base reject handling, so they are present
 * if that handling ends the order. When enabled, custom attributes gathered across the request
 * history are merged, and later values replace earlier ones with the same key.
 */
package lansaren.ember.data.warehouse.processor;

import lansaren.anvil.util.Factory;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.op.EnrichingOrderProcessor;
import lansaren.ember.util.ReusableCustomAttribute;
import lansaren.ember.warehouse.api.message.OrderData;
import lansaren.ember.warehouse.api.message.OrderDataBean;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WarehouseOrderProcessor extends EnrichingOrderProcessor<DataWarehouseOrder> {

    /**
     * Built once as a method reference, so every order shares the same callback instance instead
     * of getting one of its own.
     */
    private final BiConsumer<DataWarehouseOrder, OrderEvent> orderDeactivationCallback = this::onFinalOrder;

    /**
     * One bean is reused for every record, so each final order overwrites the values the loader
     * got for the previous one; a loader must use or copy the data before returning.
     */
    private final OrderDataBean data = new OrderDataBean();
    private final Consumer<OrderData> loader;
    /**
     * Must match the entry factory's choice, since mergeCustomAttributes casts every entry to
     * WarehouseOrderEntryReq when this is true.
     */
    private final boolean storeCustomAttributes;

    private static class OrderEntryReqFactory implements Factory<OrderEntryReq> {
        private final boolean storeCustomAttributes;

        private OrderEntryReqFactory(boolean storeCustomAttributes) {
            this.storeCustomAttributes = storeCustomAttributes;
        }

        @Override
        public OrderEntryReq create() {
            // Only the warehouse entry type keeps attributes, so plain entries are used when
            // attributes are not stored.
            if (storeCustomAttributes) {
                return new WarehouseOrderEntryReq();
            } else {
                return new OrderEntryReq();
            }
        }
    }

    public WarehouseOrderProcessor(
        final Consumer<OrderData> loader,

        final OrderMessageHandler messageConsumer,
        final OrderRouter orderRouter,

        final OrdersCacheSettings orderCacheSettings,
        final boolean storeCustomAttributes)
    {
        // DataWarehouseOrder::new is the order factory, so every order handled here has the
        // deactivation hook.
        super(messageConsumer, DataWarehouseOrder::new, new OrderEntryReqFactory(storeCustomAttributes), orderRouter, orderCacheSettings);

        this.loader = loader;
        this.storeCustomAttributes = storeCustomAttributes;
    }

    @Override
    protected void handleNewOrderRequest(OrderNewRequest request, DataWarehouseOrder order) {
        // The callback is set before the base handling, so it is already in place if that handling
        // ends the order.
        order.setOrderDeactivationCallback(this.orderDeactivationCallback);
        super.handleNewOrderRequest(request, order);
    }

    @Override
    public boolean onOrderReject(DataWarehouseOrder order, OrderRejectEvent event) {
        // keep reject details on the order while the reject is processed, then reset them
        order.setRejectReason(event.getReason());
        order.setLansarenRejectCode(event.getLansarenRejectCode());
        order.setVendorRejectCode(event.getVendorRejectCode());
        // If base processing ends the order, onFinalOrder runs inside this call and reads the
        // reject fields set just above, which is why they are set before this call and not after.
        final boolean ok = super.onOrderReject(order, event);
        order.setRejectReason(null);
        order.setLansarenRejectCode(Integer.MIN_VALUE);
        order.setVendorRejectCode(Integer.MIN_VALUE);
        return ok;
    }

    private void onFinalOrder(final DataWarehouseOrder order, final OrderEvent finalEvent) {
        final OrderData data = this.fillOrderData(order, finalEvent);
        this.loader.accept(data);
    }

    private OrderData fillOrderData(final DataWarehouseOrder order, final OrderEvent finalEvent) {
        // The shared bean is prepared with reuse() before any field is written.
        this.data.reuse();

        // The first entry supplies the correlation id; the working entry supplies the latest order
        // id, external id, prices, time in force and display and minimum quantities, so values
        // from a replace win.
        OrderEntryReq firstRequest = order.getFirstOrder();
        OrderEntryReq lastRequest = order.getWorkingOrder();

        this.data.setOpenSequence(order.getOpenSequence());
        // The open sequence comes from the order, while the close sequence and close time come
        // from the final event.
        this.data.setCloseSequence(finalEvent.getSequence());

        this.data.setSourceId(order.getSourceId());
        this.data.setDestinationId(order.getDestinationId());

        this.data.setOrderId(lastRequest.getOrderId());
        this.data.setCorrelationOrderId(firstRequest.getOrderId());
        this.data.setParentSourceId(order.getParentSourceId());
        this.data.setParentOrderId(order.getParentOrderId());
        this.data.setExternalOrderId(lastRequest.getExternalId());

        this.data.setAccount(order.getAccount());
        this.data.setClearingAccount(order.getClearingAccount());
        this.data.setClearingBroker(order.getClearingBroker());
        this.data.setParty(order.getParty());

        this.data.setTraderId(order.getTrader());
        this.data.setSymbol(order.getSymbol());
        this.data.setInstrumentType(order.getInstrumentType());
        this.data.setExchangeId(order.getExchangeId());
        this.data.setCurrency(order.getCurrency());

        this.data.setSide(order.getSide());
        this.data.setTimeInForce(lastRequest.getTimeInForce());
        this.data.setExpireTime(lastRequest.getExpireTime());
        this.data.setOrderStatus(order.getFixOrderStatus());
        this.data.setOpenTime(order.getSubmissionTime());
        this.data.setCloseTime(finalEvent.getTimestamp());

        this.data.setOrderType(order.getOrderType());
        this.data.setLimitPrice(lastRequest.getLimitPrice());
        this.data.setStopPrice(lastRequest.getStopPrice());

        this.data.setQuantity(order.getWorkingQuantity());
        this.data.setDisplayQuantity(lastRequest.getDisplayQuantity());
        this.data.setMinQuantity(lastRequest.getMinQuantity());
        this.data.setCumulativeQuantity(order.getTotalExecutedQuantity());
        this.data.setTotalCommission(order.getTotalCommission());
        this.data.setAveragePrice(order.getAvgExecutedPrice());
        this.data.setUserData(order.getUserData());
        this.data.setModuleKey(order.getModuleKey());
        this.data.setPortfolioKey(order.getPortfolioKey());
        // These three hold real values only when the record is written from within onOrderReject;
        // otherwise the reason is null and both codes are Integer.MIN_VALUE.
        this.data.setReason(order.getRejectReason());
        this.data.setLansarenRejectCode(order.getLansarenRejectCode());
        this.data.setVendorRejectCode(order.getVendorRejectCode());
        // Null when attributes are not stored or when no entry had any.
        this.data.setAttributes(mergeCustomAttributes(order));

        return this.data;
    }

    @Nullable
    private ObjectList<CustomAttribute> mergeCustomAttributes(DataWarehouseOrder order) {
        ObjectArrayList<CustomAttribute> result = null;
        if (storeCustomAttributes) {
            // attributes of later entries replace earlier ones with the same key
            for (OrderEntryReq requestHistoryEntry = order.getFirstOrder(); requestHistoryEntry != null; requestHistoryEntry = requestHistoryEntry.getNext()) {
                // The cast relies on the entry factory creating WarehouseOrderEntryReq whenever
                // storeCustomAttributes is true.
                WarehouseOrderEntryReq request = (WarehouseOrderEntryReq) requestHistoryEntry;
                ObjectList<ReusableCustomAttribute> sourceAttributes = request.getAttributes();
                if (sourceAttributes != null && !sourceAttributes.isEmpty()) {
                    if (result == null) {
                        // Allocated lazily, so an order whose entries have no attributes yields
                        // null rather than an empty list.
                        result = new ObjectArrayList<>();
                    }
                    mergeCustomAttributes(sourceAttributes, result);
                }
            }
        }

        return result;
    }

    private void mergeCustomAttributes(@Nonnull ObjectList<ReusableCustomAttribute> sourceAttributes,
                                       @Nonnull ObjectArrayList<CustomAttribute> attributes)
    {
        for (int i = 0; i < sourceAttributes.size(); i++) {
            ReusableCustomAttribute sourceAttribute = sourceAttributes.get(i);

            // Example: entries with keys [1:a, 2:b] and then [1:c] give [1:a, 2:b], then remove 1
            // to get [2:b], then add to get [2:b, 1:c], so a replaced key moves to the end.
            removeCustomAttribute(sourceAttribute.getKey(), attributes);
            attributes.add(sourceAttribute);
        }
    }

    /**
     * Stops at the first match, which is enough because every add is preceded by removing that
     * key, so no key appears twice; the linear scan makes merging quadratic in the attribute
     * count.
     */
    private static void removeCustomAttribute(int key, @Nonnull ObjectArrayList<CustomAttribute> attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getKey() == key) {
                attributes.remove(i);
                break;
            }
        }
    }
}
