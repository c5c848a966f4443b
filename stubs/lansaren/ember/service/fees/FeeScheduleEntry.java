// Stand-in for the order service framework: one fee tier: from a trading volume on, taker and maker fees in percent.
package lansaren.ember.service.fees;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.annotation.Optional;

public class FeeScheduleEntry {

    @Optional
    private double tradingVolume;

    @Decimal
    @Optional
    private long takerFee = Decimal64Utils.ZERO;

    @Decimal
    @Optional
    private long makerFee = Decimal64Utils.ZERO;

    public double getTradingVolume() {
        return tradingVolume;
    }

    public void setTradingVolume(double tradingVolume) {
        this.tradingVolume = tradingVolume;
    }

    public long getTakerFee() {
        return takerFee;
    }

    public void setTakerFee(long takerFee) {
        this.takerFee = takerFee;
    }

    public long getMakerFee() {
        return makerFee;
    }

    public void setMakerFee(long makerFee) {
        this.makerFee = makerFee;
    }
}
