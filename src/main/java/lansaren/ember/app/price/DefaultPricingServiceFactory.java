/*
 * Builds the live pricing service from the settings this class inherits plus two required
 * definitions, an idle strategy and a reconnect delay. create calls validate() first, then returns
 * null when no tick database is given or hasLiveSubscription() is false. Otherwise it turns both
 * definitions into fresh runtime objects, takes the shared SystemEpochClock and asks the thread
 * factories for one named "pricing-service". It then hands all of these, with itself as the
 * settings, to either a stream-based or a topic-based service.
 */
package lansaren.ember.app.price;

import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.definition.DelayDef;
import lansaren.ember.definition.IdleStrategyDef;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.PricingServiceSettings;
import lansaren.ember.service.price.TimebasePricingService;
import lansaren.ember.service.price.TimebaseTopicPricingService;
import lansaren.ember.service.price.api.PricingService;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.concurrent.ThreadFactory;

import javax.annotation.Nullable;

public class DefaultPricingServiceFactory extends PricingServiceSettings implements PricingServiceFactory {

    @Required
    protected IdleStrategyDef idleStrategy;

    @Required
    protected DelayDef reconnectDelay;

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

    @Nullable
    @Override
    public PricingService create(DXTickDB timebase, InstrumentSnapshot snapshot, ThreadFactories threadFactories) {
        validate();

        if (timebase == null || !hasLiveSubscription()) {
            return null;
        }

        // The getters are used here rather than the fields, so a subclass that overrides them
        // changes what is built; a null definition throws NullPointerException at this point.
        IdleStrategy idleStrategy = getIdleStrategy().create();
        SystemEpochClock clock = SystemEpochClock.INSTANCE;
        Delay reconnectDelay = getReconnectDelay().create();
        ThreadFactory streamThreadFactory = threadFactories.create("pricing-service");

        return hasLiveStreamSubscription() ?
            new TimebasePricingService(this, timebase, snapshot, clock, reconnectDelay, idleStrategy, streamThreadFactory) :
            new TimebaseTopicPricingService(this, timebase, snapshot, clock, reconnectDelay, idleStrategy, streamThreadFactory);
    }

}
