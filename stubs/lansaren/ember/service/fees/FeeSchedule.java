// Stand-in for the order service framework: the fee tiers of a connector or algorithm (config bean feeSchedule).
package lansaren.ember.service.fees;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;

import java.util.List;

public class FeeSchedule {

    /** Tiers by rising trading volume. */
    @Required
    private List<FeeScheduleEntry> fees;

    /** A trade report without aggressor side is charged the taker fee. */
    @Optional
    private boolean assumeTakerSide;

    /** Commission is quantity / price * rate instead of price * quantity * rate. */
    @Optional
    private boolean inverse;

    public List<FeeScheduleEntry> getFees() {
        return fees;
    }

    public void setFees(List<FeeScheduleEntry> fees) {
        this.fees = fees;
    }

    public boolean isAssumeTakerSide() {
        return assumeTakerSide;
    }

    public void setAssumeTakerSide(boolean assumeTakerSide) {
        this.assumeTakerSide = assumeTakerSide;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }
}
