/*
 * Holds the health check's listen host and port, which ConfigUtil requires, and a backlog that the
 * config may leave out.
 */
package lansaren.ember.definition;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;

/**
 * Where the network health check listens for probes.
 */
public class NetworkHealthcheckDef {

    @Required
    private String host;

    @Required
    private int port;

    @Optional
    private int backlog = 16;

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

    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }
}
