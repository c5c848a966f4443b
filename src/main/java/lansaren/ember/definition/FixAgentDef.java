/*
 * Holds the FIX agent's listen host and port and its idle-strategy definition. When ConfigUtil
 * binds it, all three keys must be given, the int port included, because a primitive never counts
 * as already set.
 */
package lansaren.ember.definition;

import lansaren.anvil.util.annotation.Required;

/**
 * Where the FIX agent listens, and how its thread idles.
 */
public class FixAgentDef {

    @Required
    private String host;

    @Required
    private int port;

    @Required
    private IdleStrategyDef idleStrategy;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public IdleStrategyDef getIdleStrategy() {
        return idleStrategy;
    }

    public void setIdleStrategy(IdleStrategyDef idleStrategy) {
        this.idleStrategy = idleStrategy;
    }
}
