// Stand-in for the trading calendar library: one trading session of an exchange (the symbol).
package lansaren.calendar.providers.timebase;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public class TradingSession extends InstrumentMessage {
    private long open = Long.MIN_VALUE;
    private long close = Long.MIN_VALUE;

    @Timestamp
    public long getOpen() {
        return open;
    }

    public void setOpen(long open) {
        this.open = open;
    }

    @Timestamp
    public long getClose() {
        return close;
    }

    public void setClose(long close) {
        this.close = close;
    }
}
