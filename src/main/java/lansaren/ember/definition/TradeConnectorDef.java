/*
 * Extends the service definition for trade connectors with an optional fee schedule and two flags:
 * isDMA, which defaults to true, and feeConversion, which defaults to false.
 */
package lansaren.ember.definition;

import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.service.connector.TradeConnector;
import lansaren.ember.service.connector.TradeConnectorContext;
import lansaren.ember.service.fees.FeeSchedule;

public class TradeConnectorDef extends ServiceDef<TradeConnector, TradeConnectorContext> {


    @Optional
    private FeeSchedule feeSchedule;

    @Optional
    private boolean isDMA = true;

    @Optional
    private boolean feeConversion = false;

    public FeeSchedule getFeeSchedule() {
        return feeSchedule;
    }

    public void setFeeSchedule(FeeSchedule feeSchedule) {
        this.feeSchedule = feeSchedule;
    }

    public boolean isDMA() {
        return isDMA;
    }

    public void setIsDMA(boolean DMA) {
        isDMA = DMA;
    }

    public boolean isFeeConversion() {
        return feeConversion;
    }

    public void setFeeConversion(boolean feeConversion) {
        this.feeConversion = feeConversion;
    }
}
