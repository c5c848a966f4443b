// Stand-in for the gateway framework: a client database without clients.
package lansaren.ember.service.gateway.clientdb.api;

import java.util.List;
import java.util.function.Consumer;

public class EmptyGatewayClientDatabase implements GatewayClientDatabase {

    @Override
    public List<GatewayClientInfo> get(GatewayType type, String gatewayName) {
        return null;
    }

    @Override
    public void iterate(Consumer<GatewayClientInfo> consumer) {
    }
}
