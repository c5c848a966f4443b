package lansaren.ember.definition;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.delay.Delay;
import lansaren.anvil.util.delay.LinearDelay;

/**
 * Config-bound retry delay: starts at initial, grows by step after each failure, up to max
 * (all in milliseconds).
 */
public class DelayDef implements Factory<Delay> {

    @Required
    @Duration
    private long initial;

    @Required
    @Duration
    private long max;

    @Required
    @Duration
    private long step;

    public void setInitial(long initial) {
        this.initial = initial;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setStep(long step) {
        this.step = step;
    }

    @Override
    public Delay create() {
        return new LinearDelay(initial, max, step);
    }
}
