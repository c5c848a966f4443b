/*
 * Shared helpers for the trading-volume stream: they resolve its key and check whether any of the
 * configured streams exists.
 */
package lansaren.ember.app.fee.tb;

import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;

import java.util.List;

public class TradeVolumeTrackingUtils {

    /**
     * Read once at class load from the system property, falling back to tradingVolumes.
     */
    public static final String DEFAULT_TRADE_VOLUME_STREAM_KEY =
        System.getProperty("manual.volume.reporter.stream.key", "tradingVolumes");

    public static DXTickStream getOrCreateStream(DXTickDB db, String streamKey) {
        // A null key selects the default key. The stream is created for DailyTradingVolumeMessage
        // records if it is missing.
        if (streamKey == null)
            streamKey = DEFAULT_TRADE_VOLUME_STREAM_KEY;
        return TimebaseUtil.getOrCreateStream(db, streamKey, 0, DailyTradingVolumeMessage.class);
    }

    public static boolean anyStreamExists(DXTickDB timebase, List<String> streams) {
        for(int i = 0; i < streams.size(); i++) {
            if (timebase.getStream(streams.get(i)) != null) return true;
        }
        return false;
    }
}
