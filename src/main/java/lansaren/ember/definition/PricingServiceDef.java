/*
 * Adds an idle strategy and a reconnect delay to PricingServiceSettings, each with a getter and
 * setter; everything else comes unchanged from the parent class.
 */
package lansaren.ember.definition;

import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.price.PricingServiceSettings;

public class PricingServiceDef extends PricingServiceSettings {

    @Required
    protected IdleStrategyDef       idleStrategy;

    @Required
    protected DelayDef      reconnectDelay;

    public IdleStrategyDef getIdleStrategy() {
        return idleStrategy;
    }

    public void setIdleStrategy(IdleStrategyDef idleStrategy) {
        this.idleStrategy = idleStrategy;
    }

    public DelayDef getReconnectDelay() {
        return reconnectDelay;
    }

    public void setReconnectDelay(DelayDef reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }
}
