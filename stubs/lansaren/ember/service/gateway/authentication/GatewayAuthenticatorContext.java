// Stand-in for the gateway framework: what an authenticator is built with.
package lansaren.ember.service.gateway.authentication;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.CounterFactory;

import java.util.concurrent.ThreadFactory;

public class GatewayAuthenticatorContext {

    private final CounterFactory counterFactory;

    /** The stand-in's authenticators answer at once on the caller's thread, so they take no thread factory or idle strategy. */
    public GatewayAuthenticatorContext(CounterFactory counterFactory, ThreadFactory threadFactory, IdleStrategy idleStrategy) {
        this.counterFactory = counterFactory;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }
}
