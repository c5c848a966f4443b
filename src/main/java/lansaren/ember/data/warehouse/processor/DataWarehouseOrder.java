/*
 * Order state that extends EnrichedOrder so it reports its own completion once through a callback
 * and carries reject details while a reject is being handled. onDeactivate fires the callback only
 * while the active flag is set, then clears the flag, so a second deactivation reports nothing.
 * clear returns every field to its starting value for reuse and drops the callback, which must be
 * set again before the next deactivation.
 */
package lansaren.ember.data.warehouse.processor;

import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.op.EnrichedOrder;

import java.util.function.BiConsumer;

public final class DataWarehouseOrder extends EnrichedOrder {

    /**
     * Set by WarehouseOrderProcessor when a new order request is handled; null after clear.
     */
    private BiConsumer<DataWarehouseOrder, OrderEvent>  orderDeactivationCallback;

    private boolean                                     active = true;

    private CharSequence                                rejectReason;
    /**
     * Integer.MIN_VALUE marks that no reject code is present, for this field and the next.
     */
    private int                                         lansarenRejectCode = Integer.MIN_VALUE;
    private int                                         vendorRejectCode = Integer.MIN_VALUE;


    public void setOrderDeactivationCallback(BiConsumer<DataWarehouseOrder, OrderEvent> orderDeactivationCallback) {
        this.orderDeactivationCallback = orderDeactivationCallback;
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        // Base deactivation runs before the callback, so the callback sees the order after the
        // base class has handled the final event.
        super.onDeactivate(finalEvent);

        if (this.active) {
            assert (this.orderDeactivationCallback != null);

            // The flag is cleared before the callback runs, so an onDeactivate called again from
            // inside the callback does not report a second time.
            this.active = false;
            this.orderDeactivationCallback.accept(this, finalEvent);
        }
    }

    @Override
    public void clear() {
        super.clear();

        this.active = true;
        this.rejectReason = null;
        this.lansarenRejectCode = Integer.MIN_VALUE;
        this.vendorRejectCode = Integer.MIN_VALUE;
        this.orderDeactivationCallback = null;
    }

    public CharSequence getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(CharSequence rejectReason) {
        this.rejectReason = rejectReason;
    }

    public int getLansarenRejectCode() {
        return lansarenRejectCode;
    }

    public void setLansarenRejectCode(int lansarenRejectCode) {
        this.lansarenRejectCode = lansarenRejectCode;
    }

    public int getVendorRejectCode() {
        return vendorRejectCode;
    }

    public void setVendorRejectCode(int vendorRejectCode) {
        this.vendorRejectCode = vendorRejectCode;
    }

}
