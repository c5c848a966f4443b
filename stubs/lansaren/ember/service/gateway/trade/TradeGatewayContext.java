// Stand-in for the gateway framework: what a trade gateway is built with.
package lansaren.ember.service.gateway.trade;

import lansaren.anvil.service.ShutdownResponseHandler;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.efix.agent.AgentGatewayControl;
import lansaren.ember.service.Ember;
import lansaren.ember.service.gateway.authentication.GatewayAuthentication;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;

import java.util.List;
import java.util.concurrent.ThreadFactory;

public class TradeGatewayContext {

    private final String name;
    private final EpochClock clock;
    private final CounterFactory counterFactory;
    private final ThreadFactory threadFactory;
    private final List<GatewayClientInfo> clients;
    private final Ember requestHandler;
    private final Ember statusRequestHandler;
    private final ShutdownResponseHandler shutdownResponseHandler;
    private final AgentGatewayControl agent;
    private final GatewayAuthentication authentication;

    /**
     * @param requestHandler where order requests go: the engine, or the message bus publication
     * @param statusRequestHandler where order status requests go, or null when they are not served
     * @param threadFactory makes the transport thread
     */
    public TradeGatewayContext(String name, EpochClock clock, CounterFactory counterFactory, ThreadFactory threadFactory,
                               List<GatewayClientInfo> clients, Ember requestHandler, Ember statusRequestHandler,
                               ShutdownResponseHandler shutdownResponseHandler, AgentGatewayControl agent,
                               GatewayAuthentication authentication) {
        this.name = name;
        this.clock = clock;
        this.counterFactory = counterFactory;
        this.threadFactory = threadFactory;
        this.clients = clients;
        this.requestHandler = requestHandler;
        this.statusRequestHandler = statusRequestHandler;
        this.shutdownResponseHandler = shutdownResponseHandler;
        this.agent = agent;
        this.authentication = authentication;
    }

    public String getName() {
        return name;
    }

    public EpochClock getClock() {
        return clock;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    public List<GatewayClientInfo> getClients() {
        return clients;
    }

    public Ember getRequestHandler() {
        return requestHandler;
    }

    public Ember getStatusRequestHandler() {
        return statusRequestHandler;
    }

    public ShutdownResponseHandler getShutdownResponseHandler() {
        return shutdownResponseHandler;
    }

    public AgentGatewayControl getAgent() {
        return agent;
    }

    public GatewayAuthentication getAuthentication() {
        return authentication;
    }
}
