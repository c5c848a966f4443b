// Stand-in for the server's TimeBase helpers: stream lookup and creation.
package lansaren.ember.service.timebase;

import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;

import java.util.ArrayList;
import java.util.List;

public final class TimebaseUtil {
    private TimebaseUtil() {
    }

    /** The stand-in's streams take any message type, so the distribution factor and types only document intent. */
    public static DXTickStream getOrCreateStream(DXTickDB db, String key, int distributionFactor, Class<?>... types) {
        DXTickStream stream = db.getStream(key);
        return stream != null ? stream : db.createStream(key);
    }

    /** The streams that exist, in the order of the keys. */
    public static DXTickStream[] getStreams(DXTickDB db, List<String> keys) {
        List<DXTickStream> result = new ArrayList<>();
        for (String key : keys) {
            DXTickStream stream = db.getStream(key);
            if (stream != null) {
                result.add(stream);
            }
        }
        return result.toArray(new DXTickStream[0]);
    }
}
