/*
 * Builds the application's Typesafe Config tree in several layers. The user's ember.conf comes
 * first, then computed home and work directories, then the bundled ember-default.conf. Resolution
 * runs in passes. A first pass leaves unknown substitutions in place, and per-section passes then
 * merge each entry with its section template and bind the entry's key to the name variable. Last
 * come the system environment and system properties. load() adds verification and ConfigUtil
 * initialization on top of resolve().
 */
package lansaren.ember.app;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigResolver;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import lansaren.ember.util.ConfigUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EmberConfig {

    public static final String EMBER_CONF = "ember.conf";

    public static final String EMBER_DEFAULT_CONF = "ember-default.conf";

    private static final String NAME_SECRET_VAR = "name";


    public static Config load() {
        return load(false);
    }

    public static Config load(boolean disableTemplateResolution) {
        return load(disableTemplateResolution, false);
    }

    /**
     * The existence check runs before parsing and throws whatever the flag says, so
     * allowMissingConfigFiles only reaches the parse options (for example, files the config itself
     * includes).
     */
    public static Config load(boolean disableTemplateResolution, boolean allowMissingConfigFiles) {
        File emberConfigFile = new File(EmberAppInfo.HOME_DIR, EMBER_CONF);

        // check that file exists
        if (!emberConfigFile.exists())
            throw new IllegalArgumentException("Config file \"" + emberConfigFile.getAbsolutePath() + "\" is missing " +
                    "(must be in " + "ember.home" + " directory)");

        // parse configs
        ConfigParseOptions options =
                ConfigParseOptions.defaults()
                        .setAllowMissing(allowMissingConfigFiles);

        Config config = ConfigFactory.parseFile(emberConfigFile, options);

        // put default configuration values
        Map<String, String> defaults = new HashMap<>();
        // These are passed through withFallback, so values set in ember.conf for ember.home or
        // ember.work take precedence over the computed directories.
        defaults.put("ember.home", EmberAppInfo.HOME_DIR);
        defaults.put("ember.work", EmberAppInfo.WORK_DIR);
        config = config.withFallback(ConfigFactory.parseMap(defaults));

        // Resolution must finish before verify and ConfigUtil.init, so that both see substituted
        // values.
        config = resolve(config, disableTemplateResolution);

        // verify
        verify(config);

        // init configs
        ConfigUtil.init(config);

        return config;
    }

    public static Config resolve(Config config) {
        return resolve(config, false);
    }

    public static Config resolve(Config config, boolean disableTemplateResolution) {
        // add fallback
        ConfigParseOptions options =
                ConfigParseOptions.defaults()
                        .setAllowMissing(false);

        // ember-default.conf is loaded from the classpath and may not be absent; it ranks below
        // everything already in the config, including the ember.home/ember.work defaults added by
        // load().
        config = config.withFallback(ConfigFactory.parseResources(EMBER_DEFAULT_CONF, options));

        // resolve
        ConfigResolveOptions resolveOptions =
                ConfigResolveOptions.defaults()
                        .setUseSystemEnvironment(true)
                        .setAllowUnresolved(true);

        if (disableTemplateResolution) {
            // Requires an "empty" object somewhere in the merged config; getObject throws
            // ConfigException if that path is absent.
            final ConfigObject emptyConfig = config.getObject("empty");

            resolveOptions = resolveOptions.appendResolver(new ConfigResolver() {
                @Override
                public ConfigValue lookup(String path) {
                    // Any substitution into a template.* path resolves to the empty object, so
                    // entries that extend templates resolve with no template content.
                    if (path.startsWith("template.")) {
                        return emptyConfig;
                    }
                    return null;
                }

                @Override
                public ConfigResolver withFallback(ConfigResolver fallback) {
                    return fallback;
                }
            });
        }

        config = config.resolve(resolveOptions);

        // Each section pass reads its own template and section paths with getConfig, so every such
        // path must exist (in defaults or user config) or loading fails.
        config = resolveTradeGateways(config, resolveOptions);
        config = resolveMarketDataGateways(config, resolveOptions);
        config = resolveDropCopies(config, resolveOptions);
        config = resolveConnectors(config, resolveOptions);
        config = resolveAlgorithms(config, resolveOptions);
        config = resolveWarehouses(config, resolveOptions);

        // Environment variables, then system properties, fill substitutions still open after the
        // section passes, and the final plain resolve completes any that became resolvable through
        // them.
        config = config.resolveWith(ConfigFactory.systemEnvironment(), resolveOptions);
        config = config.resolveWith(ConfigFactory.systemProperties(), resolveOptions);
        config = config.resolve(resolveOptions);
        return config;
    }


    private static Config resolveTradeGateways(final Config config, final ConfigResolveOptions resolveOptions) {
        Config defaultClient = config.getConfig("template.gateway.trade.default");

        Config gateways = config.getConfig("gateways.trade");
        // The loop iterates the key set of the original immutable root, so reassigning gateways
        // with each rewritten entry does not disturb iteration.
        for (String gatewayMic : gateways.root().keySet()) {
            Config secretVars = ConfigFactory.empty()
                    .withValue(NAME_SECRET_VAR, ConfigValueFactory.fromAnyRef(gatewayMic));

            // Order matters: the entry is first merged over the default template, then
            // substitutions are resolved against name, then name is added as a fallback value. For
            // a key CME with no name field, ${name} becomes "CME" and the entry also gains name =
            // "CME".
            Config client = gateways.getConfig(gatewayMic).withFallback(defaultClient).resolveWith(secretVars, resolveOptions).withFallback(secretVars);
            gateways = gateways.withValue(gatewayMic, client.root());
        }
        return config.withValue("gateways.trade", gateways.root());
    }

    private static Config resolveMarketDataGateways(final Config config, final ConfigResolveOptions resolveOptions) {
        Config defaultClient = config.getConfig("template.gateway.marketdata.default");

        Config gateways = config.getConfig("gateways.marketdata");
        for (String gatewayMic : gateways.root().keySet()) {
            Config secretVars = ConfigFactory.empty()
                    .withValue(NAME_SECRET_VAR, ConfigValueFactory.fromAnyRef(gatewayMic));

            Config client = gateways.getConfig(gatewayMic).withFallback(defaultClient).resolveWith(secretVars, resolveOptions).withFallback(secretVars);
            gateways = gateways.withValue(gatewayMic, client.root());
        }
        return config.withValue("gateways.marketdata", gateways.root());
    }

    private static Config resolveConnectors(final Config config, final ConfigResolveOptions resolveOptions) {
        Config templates = config.getConfig("template.connector");
        // Connectors take no default merge; substitutions inside them are resolved against the
        // template.connector subtree itself, so template references are written relative to that
        // subtree.
        Config connectors = config.getConfig("connectors").resolveWith(templates, resolveOptions);

        for (String connectorName : connectors.root().keySet()) {
            Config secretVars = ConfigFactory.empty()
                    .withValue(NAME_SECRET_VAR, ConfigValueFactory.fromAnyRef(connectorName));

            Config connectorOptions = connectors.getConfig(connectorName);
            Config resolvedConnectorOptions = connectorOptions.resolveWith(secretVars, resolveOptions);
            Config resultOptions = resolvedConnectorOptions.withFallback(secretVars);

            connectors = connectors.withValue(connectorName, resultOptions.root());
        }

        return config.withValue("connectors", connectors.root());
    }

    private static Config resolveAlgorithms(final Config config, final ConfigResolveOptions resolveOptions) {
        Config templates = config.getConfig("template.algorithm");
        // Same scheme as connectors: references are resolved against template.algorithm, then each
        // algorithm gets its key bound and added as name.
        Config algorithms = config.getConfig("algorithms").resolveWith(templates, resolveOptions);

        for (String algorithmName : algorithms.root().keySet()) {
            Config secretVars = ConfigFactory.empty()
                    .withValue(NAME_SECRET_VAR, ConfigValueFactory.fromAnyRef(algorithmName));

            Config algorithmOptions = algorithms.getConfig(algorithmName);
            Config resolvedAlgorithmOptions = algorithmOptions.resolveWith(secretVars, resolveOptions);
            Config resultOptions = resolvedAlgorithmOptions.withFallback(secretVars);

            algorithms = algorithms.withValue(algorithmName, resultOptions.root());
        }
        return config.withValue("algorithms", algorithms.root());
    }


    private static Config resolveDropCopies(final Config config, final ConfigResolveOptions resolveOptions) {
        Config templates = config.getConfig("template.dropCopy");
        Config defaultDropCopy = templates.getConfig("default");
        // Drop copies use both schemes: references resolve against template.dropCopy, and every
        // client is also merged over its default entry.
        Config dropCopy = config.getConfig("dropCopy").resolveWith(templates, resolveOptions);

        for (String clientName : dropCopy.root().keySet()) {
            Config secretVars = ConfigFactory.empty()
                    .withValue(NAME_SECRET_VAR, ConfigValueFactory.fromAnyRef(clientName));

            Config client = dropCopy.getConfig(clientName).withFallback(defaultDropCopy).resolveWith(secretVars, resolveOptions).withFallback(secretVars);
            dropCopy = dropCopy.withValue(clientName, client.root());
        }
        return config.withValue("dropCopy", dropCopy.root());
    }

    private static Config resolveWarehouses(final Config config, final ConfigResolveOptions resolveOptions) {
        Config templates = config.getConfig("template.warehouse");
        Config defaultOptions = templates.getConfig("unit");
        Config warehouse = config.getConfig("warehouse");

        for (String name : warehouse.root().keySet()) {
            Config secretVars = ConfigFactory.empty()
                    .withValue(NAME_SECRET_VAR, ConfigValueFactory.fromAnyRef(name));

            // Units are merged over the "unit" template and resolved with name, but unlike the
            // other sections the name value is not added to the unit itself.
            Config unit = warehouse.getConfig(name).withFallback(defaultOptions).resolveWith(secretVars, resolveOptions);
            warehouse = warehouse.withValue(name, unit.root());
        }
        return config.withValue("warehouse", warehouse.root());
    }


    private static void verify(Config config) {
    }

    private static void verifyDeprecation(Config config, String path) {
        if (config.hasPath(path)) {
            // Reports the source line of the deprecated property; getConfig expects that path to
            // hold an object.
            throw new ConfigException.Generic("Deprecated config property \"" + path + "\" at line " + config.getConfig(path).origin().lineNumber());
        }
    }
}
