/*
 * Contract for building a pricing service from a tick database, an instrument snapshot and thread
 * factories; an implementation may return null instead of a service.
 */
package lansaren.ember.app.price;

import lansaren.ember.app.ThreadFactories;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.api.PricingService;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import javax.annotation.Nullable;

public interface PricingServiceFactory {

    @Nullable
    PricingService create(DXTickDB timebase, InstrumentSnapshot snapshot, ThreadFactories threadFactories);

}
