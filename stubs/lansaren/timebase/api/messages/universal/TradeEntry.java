// Stand-in for the TimeBase API: a trade entry of a market data package.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.TradeType;

public class TradeEntry implements BaseEntryInfo {
    private long price = Decimal64Utils.NULL;
    private long size = Decimal64Utils.NULL;
    private AggressorSide side;
    private TradeType tradeType;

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

    public AggressorSide getSide() {
        return side;
    }

    public void setSide(AggressorSide side) {
        this.side = side;
    }

    public TradeType getTradeType() {
        return tradeType;
    }

    public void setTradeType(TradeType tradeType) {
        this.tradeType = tradeType;
    }
}
