// Stand-in for the gateway framework: one FIX client of a gateway (config bean).
package lansaren.ember.service.gateway.clientdb.api;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;

public class GatewayClientInfo {

    @Optional
    private int id;

    @Required
    private String senderCompId;

    @Required
    private int port;

    @Optional
    private String remoteAddress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSenderCompId() {
        return senderCompId;
    }

    public void setSenderCompId(String senderCompId) {
        this.senderCompId = senderCompId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The only address the client may connect from, or null for any. */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }
}
