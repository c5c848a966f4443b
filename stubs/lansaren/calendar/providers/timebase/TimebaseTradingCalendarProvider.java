// Stand-in for the trading calendar library: sessions read from a TimeBase stream of TradingSession messages.
package lansaren.calendar.providers.timebase;

import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** The stream is read on first use, so the database may still be unopened when this is built. */
public class TimebaseTradingCalendarProvider implements TradingCalendarProvider {
    private final Supplier<DXTickStream> stream;
    private Map<String, List<TradingSession>> sessions;

    public TimebaseTradingCalendarProvider(DXTickStream stream) {
        this.stream = () -> stream;
    }

    public TimebaseTradingCalendarProvider(DXTickDB timebase, String streamKey) {
        this.stream = () -> timebase.getStream(streamKey);
    }

    @Override
    public synchronized boolean isOpen(CharSequence exchange, long time) {
        if (sessions == null) {
            sessions = new HashMap<>();
            DXTickStream source = stream.get();
            if (source == null) {
                throw new IllegalStateException("Calendar stream does not exist");
            }
            try (TickCursor cursor = source.select(Long.MIN_VALUE, new SelectionOptions(), null, null)) {
                while (cursor.next()) {
                    if (cursor.getMessage() instanceof TradingSession) {
                        TradingSession session = (TradingSession) cursor.getMessage();
                        sessions.computeIfAbsent(session.getSymbol().toString(), k -> new ArrayList<>()).add(session);
                    }
                }
            }
        }
        List<TradingSession> list = sessions.get(exchange.toString());
        return list == null || list.stream().anyMatch(s -> s.getOpen() <= time && time < s.getClose());
    }
}
