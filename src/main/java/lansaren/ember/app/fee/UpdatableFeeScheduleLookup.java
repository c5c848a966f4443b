/*
 * Fee schedule lookup that also accepts trading volume updates.
 */
package lansaren.ember.app.fee;

import lansaren.ember.service.fees.FeeScheduleLookup;

public interface UpdatableFeeScheduleLookup extends FeeScheduleLookup {

    void updateTradingVolume(double tradingVolume);

}
