/*
 * Configurable factory that picks a fee provider. It returns the volume-tracking provider when
 * there is a timebase and at least one configured volume stream exists in it, and the naive
 * fixed-rate provider otherwise. The recalculation time of day defaults to midnight, and the time
 * zone defaults to UTC.
 */
package lansaren.ember.app.fee.tb;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.app.fee.ExchangeFeesProviderFactory;
import lansaren.ember.app.fee.naive.NaiveExchangeFeesProvider;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.List;
import java.util.concurrent.ThreadFactory;

public class VolumeTrackingFeeScheduleLookupFactory implements ExchangeFeesProviderFactory {

    @Required
    private List<String> streams;

    @Optional
    private String calculationTimeOfDay = "00:00:00";

    @Optional
    private String timezone = "UTC";

    public void setStreams(final List<String> streams) {
        this.streams = streams;
    }

    public void setCalculationTimeOfDay(final String calculationTimeOfDay) {
        this.calculationTimeOfDay = calculationTimeOfDay;
    }

    public void setTimezone(final String timezone) {
        this.timezone = timezone;
    }

    @Override
    public ExchangeFeesProvider create(DXTickDB timebase, ThreadFactory threadFactory) {
        // The naive fallback makes no use of calculationTimeOfDay or timezone.
        if(timebase == null || !TradeVolumeTrackingUtils.anyStreamExists(timebase, streams)) {
            return new NaiveExchangeFeesProvider();
        }
        return new VolumeTrackingFeeScheduleLookupProvider(timebase, threadFactory, streams, calculationTimeOfDay, timezone);
    }
}
