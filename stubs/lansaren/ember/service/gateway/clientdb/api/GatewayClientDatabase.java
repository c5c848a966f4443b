// Stand-in for the gateway framework: the FIX clients of every gateway.
package lansaren.ember.service.gateway.clientdb.api;

import java.util.List;
import java.util.function.Consumer;

public interface GatewayClientDatabase {

    /** @return the clients of the named gateway, or null when it has none */
    List<GatewayClientInfo> get(GatewayType type, String gatewayName);

    void iterate(Consumer<GatewayClientInfo> consumer);
}
