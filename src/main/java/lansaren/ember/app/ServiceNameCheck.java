/*
 * Checks at startup that every service name is a valid short alphanumeric value and appears only
 * once. The names checked are the reserved names, the connector, algorithm, trade gateway and
 * market data gateway groups, and the sender comp IDs of gateway clients. verify runs the whole
 * check in the constructor, which throws IllegalArgumentException on the first problem.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.util.ConfigUtil;

import java.util.HashMap;

public class ServiceNameCheck {
    private final HashMap<String,Service> services = new HashMap<>();

    private ServiceNameCheck(Config config) {

        // Reserved names go in first, so a configured service named EMBER or TIMEBASE is reported
        // as a duplicate.
        register("EMBER", "reserved.names");
        register("TIMEBASE", "reserved.names");

        // config.getConfig throws when a group path is missing, so all four groups must exist.
        registerGroup(config, "connectors");
        registerGroup(config, "algorithms");
        registerGroup(config, "gateways.trade");
        registerGroup(config, "gateways.marketdata");

        Config gatewayDatabaseConfig = ConfigUtil.getConfig(config, "gateways.clientdb");
        if (gatewayDatabaseConfig != null) {
            final GatewayClientDatabase gatewayDatabase = EmberAppHelper.createGatewayClientDatabase(config);
            // Every gateway client is reported with the origin of the clientdb block, not of its
            // own entry.
            final String gatewayDatabaseLocation = getLocation(gatewayDatabaseConfig);
            gatewayDatabase.iterate(gatewayClient -> {
                register(gatewayClient.getSenderCompId(), gatewayDatabaseLocation);
            });
        }
    }

    private void registerGroup(Config config, String groupName) {
        Config groupConfig = config.getConfig(groupName);
        for (String serviceName : groupConfig.root().keySet())
            register(serviceName, getLocation(groupConfig));
    }

    private void register(String name, String location) {
        if (!AlphanumericCodec.isValidAndNotEmpty(name))
            throw new IllegalArgumentException("Found a service with the invalid name: " + name + ". Location: " + location +
                ". Must be valid alphanumeric (10) value: Text with chars in range [0x20, 0x59] (upper case letters, digits) with length in range [1, 10].");

        // The duplicate error names the location of the first registration as well as the current
        // one.
        Service component = services.get(name);

        if (component != null)
            throw new IllegalArgumentException("Found two services with the same name: " + name + ". The first: " + component.location + ". The second: " + location + ".");

        services.put(name, new Service(name, location));
    }

    public static void verify(Config config) {
        new ServiceNameCheck(config);
    }

    private static String getLocation(Config groupConfig) {
        return groupConfig.origin().description();
    }

    private static class Service {
        private final String name;
        private final String location;

        public Service(String name, String location) {
            this.name = name;
            this.location = location;
        }
    }
}
