// Stand-in for the TimeBase API: one entry of a market data package.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;

public interface BaseEntryInfo {
    @Decimal
    long getPrice();

    @Decimal
    long getSize();
}
