// Stand-in for the currency metadata library: the currencies of the TimeBase stream "currencies".
package lansaren.currency.timebase;

import lansaren.currency.api.CurrencyList;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.timebase.api.messages.currency.Currency;

public class TimebaseCurrencyMetadataProvider extends CurrencyList {
    public TimebaseCurrencyMetadataProvider(DXTickDB timebase) {
        try (TickCursor cursor = timebase.getStream("currencies").select(Long.MIN_VALUE, new SelectionOptions(), null, null)) {
            while (cursor.next()) {
                if (cursor.getMessage() instanceof Currency) {
                    add((Currency) cursor.getMessage());
                }
            }
        }
    }
}
