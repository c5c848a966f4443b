// Stand-in for the TimeBase API: read view of a market data message.
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.InstrumentMessageInfo;

public interface MarketMessageInfo extends InstrumentMessageInfo {
}
