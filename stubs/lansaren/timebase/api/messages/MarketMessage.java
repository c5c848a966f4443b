// Stand-in for the TimeBase API: base class of market data messages.
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class MarketMessage extends InstrumentMessage implements MarketMessageInfo {
}
