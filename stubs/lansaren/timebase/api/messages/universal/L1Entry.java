// Stand-in for the TimeBase API: the best bid or ask of a market data package.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public class L1Entry implements BaseEntryInfo {
    private long price = Decimal64Utils.NULL;
    private long size = Decimal64Utils.NULL;
    private QuoteSide side;

    @Decimal
    @Override
    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    @Decimal
    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public QuoteSide getSide() {
        return side;
    }

    public void setSide(QuoteSide side) {
        this.side = side;
    }
}
