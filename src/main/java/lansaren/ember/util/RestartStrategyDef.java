/*
 * Configuration bean, filled through setters, that builds a RestartStrategy from a policy and a
 * delay definition.
 */
package lansaren.ember.util;

import lansaren.anvil.util.Factory;
import lansaren.ember.definition.DelayDef;

public final class RestartStrategyDef implements Factory<RestartStrategy> {

    private RestartPolicy policy;
    private DelayDef delay;

    public RestartPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(RestartPolicy policy) {
        this.policy = policy;
    }

    public DelayDef getDelay() {
        return delay;
    }

    public void setDelay(DelayDef delay) {
        this.delay = delay;
    }

    @Override
    public RestartStrategy create() {
        // delay must be set before create, or this throws NullPointerException; a null policy
        // yields a strategy whose onPending never grants a start.
        return new RestartStrategy(policy, delay.create());
    }
}
