/*
 * Builds the risk and position manager from the "risk" block of the Typesafe config. Limit names
 * are first mapped to rule factories from risk.customLimits and risk.riskLimits. Each entry of
 * risk.riskTables is then resolved into a table of built-in or custom limit definitions. create
 * hands those tables to RiskPositionManager along with the undefined-projection list, daily reset
 * time, time zone and projection value factory. When no injector is given, broken customLimits
 * entries and broken tables are logged and skipped instead of stopping startup.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigValue;

import lansaren.ember.service.BeanInjectionService;
import lansaren.ember.service.oms.position.InvalidLimitConfigurationException;
import lansaren.ember.service.oms.position.PositionFactory;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.DefaultProjectionValueDefinition;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.RiskPositionManager;
import lansaren.ember.service.oms.risk.api.CustomRiskRuleFactory;
import lansaren.ember.service.oms.risk.api.NullableProjections;
import lansaren.ember.service.oms.risk.api.ProjectionValueDefinitionFactory;
import lansaren.ember.service.oms.risk.api.RiskLimitDefinition;
import lansaren.ember.service.oms.risk.api.RiskManagerContext;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.ember.service.oms.risk.limits.LimitDefinitions;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RiskPositionManagerFactory {
    private static final Log LOG = LogFactory.getLog(RiskPositionManagerFactory.class);

    /**
     * Every setting is read before the manager is constructed. Any exception from the
     * RiskPositionManager constructor is rewrapped as InvalidLimitConfigurationException, with the
     * original kept as its cause.
     */
    public static RiskManager create(@Nonnull Config config, @Nullable BeanInjectionService injector, @Nonnull RiskManagerContext context, @Nonnull PositionFactory factory) {
        List<RiskTableDefinition> riskTableDefinitions = createRiskTableDefinitions(config, injector);
        // A pricing service is demanded only when at least one risk table is defined; with no
        // tables a null pricing service is accepted.
        if (!riskTableDefinitions.isEmpty() && context.getPricingService() == null)
            throw new IllegalArgumentException("Risk or Position management requires live pricing service");
        NullableProjections nullableProjections = getNullableProjections(config);
        // Orders that match no risk table are rejected unless this key is set to false.
        boolean rejectUnmatchedOrders = ConfigUtil.getBoolean(config, "risk.rejectUnmatchedOrders", true);
        String dailyPositionsResetTime = ConfigUtil.getString(config, "risk.dailyPositionsResetTime");
        String timeZoneString = ConfigUtil.getString(config, "risk.timeZone");
        // An absent key leaves the time zone null; TimeZone.getTimeZone falls back to GMT for an
        // unrecognised ID rather than failing.
        TimeZone timeZone = timeZoneString != null ? TimeZone.getTimeZone(timeZoneString) : null;
        ProjectionValueDefinitionFactory projectionDefinitionFactory = createProjectionValueDefinitionFactory(config);
        try {
            return new RiskPositionManager(riskTableDefinitions, nullableProjections, rejectUnmatchedOrders, dailyPositionsResetTime, timeZone, factory, context, projectionDefinitionFactory);
        } catch (Exception ex) {
            throw new InvalidLimitConfigurationException("Failed to initialize Risk Position Manager from Ember config. Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Without the key, each call of the returned factory yields a fresh
     * DefaultProjectionValueDefinition and ignores its context argument. With the key, ConfigUtil
     * builds the factory class from that path.
     */
    static ProjectionValueDefinitionFactory createProjectionValueDefinitionFactory(Config config) {
        final String key = "risk.projectionValueDefinition";
        if (!config.hasPath(key))
            return context -> new DefaultProjectionValueDefinition();

        return ConfigUtil.createCustomFactory(config, key, ProjectionValueDefinitionFactory.class);
    }

    /**
     * A missing risk.allowUndefined yields the no-argument NullableProjections. A value that is
     * not a list of strings makes the config library throw, and that error is rewrapped with the
     * key name.
     */
    public static NullableProjections getNullableProjections(Config config) {
        try {
            return config.hasPath("risk.allowUndefined") ? new NullableProjections(config.getStringList("risk.allowUndefined")) : new NullableProjections();
        } catch (Exception ex) {
            throw new InvalidLimitConfigurationException("Failed to read risk.allowUndefined value from Ember config. Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a map from limit name to the factory that defines it, or an empty immutable map when
     * neither risk.customLimits nor risk.riskLimits is present. Entries from customLimits are
     * loaded first, so a riskLimits entry with the same name replaces them without complaint.
     */
    public static Map<String, CustomRiskRuleFactory> loadCustomLimits(Config config, BeanInjectionService injector) {
        if (!config.hasPath("risk.riskLimits") && !config.hasPath("risk.customLimits"))
            return Collections.emptyMap();

        Map<String, CustomRiskRuleFactory> limitsFactories = new HashMap<>();
        if (config.hasPath("risk.customLimits")) {
            Set<Map.Entry<String, ConfigValue>> set = config.getConfig("risk.customLimits").root().entrySet();
            for (Map.Entry<String, ConfigValue> entry : set) {
                try {
                    final String limitNames = entry.getKey();
                    // The key is wrapped in quotes so the config library reads it as a single path
                    // element. One factory instance is shared by every comma-separated name in the
                    // key, e.g. key "A, B" maps both "A" and "B" to it.
                    final CustomRiskRuleFactory factory = ConfigUtil.createCustomFactory(config.getConfig("risk.customLimits"), "\"" + limitNames + "\"", CustomRiskRuleFactory.class, injector);
                    for (String limitName : limitNames.split(","))
                        if (limitsFactories.put(limitName.trim(), factory) != null)
                            throw new InvalidLimitConfigurationException("\"" + limitName + "\" limit name already exists");
                } catch (Exception ex) {
                    // With an injector, a bad entry aborts loading; without one, it is logged and
                    // skipped.
                    if (injector != null) {
                        throw new InvalidLimitConfigurationException("Failed to load risk.customLimits \"" + entry.getKey() + "\" entry from Ember config. Error: " + ex.getMessage(), ex);
                    } else {
                        LOG.warn("Failed to load custom risk rule %s: %s (will ignore)").with(entry.getKey()).with(ex.getMessage());
                    }
                }
            }
        }
        // Factories are cached by class name, so several limits that name the same class share one
        // instance.
        Map<String, CustomRiskRuleFactory> factories = new HashMap<>();
        if (config.hasPath("risk.riskLimits")) {
            Set<Map.Entry<String, ConfigValue>> set = config.getConfig("risk.riskLimits").root().entrySet();
            for (Map.Entry<String, ConfigValue> entry : set) {
                try {
                    final String limitName = entry.getKey();
                    // The value must be a string class name; any other type fails the cast and is
                    // reported through the catch below.
                    final String limitFactory = (String) entry.getValue().unwrapped();
                    CustomRiskRuleFactory factory = factories.get(limitFactory);
                    if (factory == null) {
                        Class<?> factoryClass = Class.forName(limitFactory);
                        // The class needs an accessible no-argument constructor, and it is created
                        // without the injector.
                        Object instance = factoryClass.getDeclaredConstructor().newInstance();
                        //noinspection ConstantConditions
                        if (instance instanceof CustomRiskRuleFactory)
                            factory = (CustomRiskRuleFactory)instance;
                        else {
                            throw new IllegalArgumentException("Risk rule factory must implement interface " + CustomRiskRuleFactory.class.getName() + ": " + factoryClass.getSimpleName());
                        }
                        factories.put(limitFactory, factory);
                    }
                    limitsFactories.put(limitName, factory);
                } catch (Exception ex) {
                    // Unlike customLimits, errors here are rethrown whether or not an injector is
                    // present.
                    throw new InvalidLimitConfigurationException("Failed to read risk.riskLimits \"" + entry.getKey() + "\" entry from Ember config. Error: " + ex.getMessage(), ex);
                }
            }
        }
        return limitsFactories;
    }

    /**
     * Each table key becomes a Projection, and each listed limit name is looked up first among the
     * built-in definitions and then among the custom factories.
     */
    public static List<RiskTableDefinition> createRiskTableDefinitions(Config config, BeanInjectionService injector) {
        Map<String, CustomRiskRuleFactory> customLimits = loadCustomLimits(config, injector);
        List<RiskTableDefinition> definitions = new ArrayList<>();
        if (config.hasPath("risk.riskTables")) {
            // All built-in limit definitions share this interval, which defaults to one second
            // when the key is absent.
            Duration timeIntervalForFrequencyChecks = ConfigUtil.getDuration(config, "risk.timeIntervalForFrequencyChecks", Duration.ofSeconds(1));
            LimitDefinitions limitDefinitions = new LimitDefinitions(timeIntervalForFrequencyChecks);
            Set<Map.Entry<String, ConfigValue>> set = config.getConfig("risk.riskTables").root().entrySet();
            for (Map.Entry<String, ConfigValue> entry : set) {
                try {
                    Projection projection = new Projection(entry.getKey());
                    // Each table value must be a list of limit names; any other value fails the
                    // cast and is handled by the catch below.
                    ConfigList limitsList = (ConfigList) entry.getValue();
                    final int cnt = limitsList.size();
                    final ArrayList<RiskLimitDefinition> limits = new ArrayList<>(cnt);
                    for (int i = 0; i < cnt; i++) {
                        String limitName = (String) limitsList.get(i).unwrapped();
                        RiskLimitDefinition limit = limitDefinitions.get(limitName);
                        // A built-in name always wins, and registering a custom factory under that
                        // same name is an error, not an override.
                        if (limit != null) {
                            if (customLimits.containsKey(limitName))
                                throw new InvalidLimitConfigurationException("Config specifies a custom factory for built in limit: " + limitName);
                        } else {
                            CustomRiskRuleFactory customFactory = customLimits.get(limitName);
                            if (customFactory == null)
                                throw new InvalidLimitConfigurationException("Undefined risk limit " + limitName);
                            limit = customFactory.getLimitDefinition(limitName);
                        }
                        limits.add(limit);
                    }
                    // A table is added only when every one of its limits resolved, so one bad name
                    // drops or fails the whole table.
                    definitions.add(new RiskTableDefinition(projection, limits));
                } catch (Exception ex) {
                    // Same policy as customLimits: fail when an injector is present, otherwise log
                    // and skip the table.
                    if (injector != null) {
                        throw new InvalidLimitConfigurationException("Failed to read risk.riskTables \"" + entry.getKey() + "\" table definition from Ember config. Error: " + ex.getMessage(), ex);
                    } else {
                        LOG.warn("Error reading risk table %s: %s (Will ignore)").with(entry.getKey()).with(ex.getMessage());
                    }
                }
            }
        }
        return definitions;
    }

    /**
     * Re-reads the whole risk config, custom factories included, on each call and keeps only
     * projections that report themselves as position projections.
     */
    public static List<Projection> createPositionProjections(Config config, BeanInjectionService injector) {
        return createRiskTableDefinitions(config, injector).stream()
            .map(RiskTableDefinition::getProjection)
            .filter(Projection::isPositionProjection)
            .collect(Collectors.toList());
    }

    /**
     * Keeps the projection of each table that lists at least one limit that LimitDefinitions
     * classes as a positions counter limit.
     */
    public static List<Projection> createPositionsCounterProjections(Config config, BeanInjectionService injector) {
        return createRiskTableDefinitions(config, injector).stream()
            .filter(RiskPositionManagerFactory::hasPositionsCounterLimit)
            .map(RiskTableDefinition::getProjection)
            .collect(Collectors.toList());
    }

    private static boolean hasPositionsCounterLimit(RiskTableDefinition tableDefinition) {
        for (String limitName : tableDefinition.getLimitNames())
            if (LimitDefinitions.isPositionsCounterLimit(limitName))
                return true;
        return false;
    }
}
