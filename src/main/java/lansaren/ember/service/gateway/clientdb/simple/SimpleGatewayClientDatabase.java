/*
 * Holds each gateway's client list in memory, keyed by gateway name. The constructor numbers the
 * clients in place, and lookups and iteration then read that same map.
 */
package lansaren.ember.service.gateway.clientdb.simple;

import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.gateway.clientdb.api.GatewayType;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

class SimpleGatewayClientDatabase implements GatewayClientDatabase {

    private final Map<String, List<GatewayClientInfo>> clientSets;

    /**
     * The map is kept as given, not copied. Ids restart at 1 for each gateway, so two gateways
     * with two clients each both hold ids 1 and 2.
     */
    SimpleGatewayClientDatabase(@Nonnull Map<String, List<GatewayClientInfo>> clientSets) {
        this.clientSets = clientSets;

        // Client ids are assigned sequentially within each gateway, starting from 1
        clientSets.values().forEach(clientSet -> {
            int clientId = 1;
            for (final GatewayClientInfo client : clientSet) {
                client.setId(clientId++);
            }
        });
    }

    @Override
    public List<GatewayClientInfo> get(@Nonnull GatewayType type, @Nonnull String gatewayName) {
        // Only the name selects the list; the type is ignored, and an unknown name returns null.
        return clientSets.get(gatewayName);
    }

    @Override
    public void iterate(Consumer<GatewayClientInfo> consumer) {
        clientSets.values().forEach(clientSet -> clientSet.forEach(consumer));
    }
}
