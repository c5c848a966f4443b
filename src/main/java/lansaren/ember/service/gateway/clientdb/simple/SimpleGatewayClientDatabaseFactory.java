/*
 * Builds the client database from configuration. init reads each top-level key as a gateway name
 * whose value is a list of client objects, turns each one into a GatewayClientInfo, and files the
 * list under that name. create then wraps the collected map, so init must run first or the
 * database is empty.
 */
package lansaren.ember.service.gateway.clientdb.simple;

import com.typesafe.config.Config;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.util.ConfigAware;
import lansaren.ember.util.ConfigUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SimpleGatewayClientDatabaseFactory implements Factory<GatewayClientDatabase>, ConfigAware {

    @Required
    private Map<String, List<GatewayClientInfo>> clientSets = new HashMap<>();

    @Override
    public void init(Config config) {
        // For each top-level key (gateway name)
        for (String gatewayName : config.root().keySet()) {
            // Beans keep their order from the config, and the database later numbers the clients
            // in that order.
            final List<GatewayClientInfo> gatewayClients = config.getConfigList(gatewayName).stream()
                    .map(beanConfig -> ConfigUtil.createBean(beanConfig, GatewayClientInfo.class))
                    .collect(Collectors.toList());

            clientSets.put(gatewayName, gatewayClients);
        }
    }

    @Override
    public GatewayClientDatabase create() {
        // Every call hands over the same map, so each new database renumbers and shares the same
        // client objects.
        return new SimpleGatewayClientDatabase(clientSets);
    }
}
