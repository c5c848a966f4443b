/*
 * Builds the config from ember.work layered over the bundled defaults, resolved with unresolved
 * substitutions allowed. It then creates every bean, factory and object those defaults describe.
 * Any ConfigException thrown along the way fails the test.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;

import lansaren.ember.app.fee.ExchangeFeesProviderFactory;
import lansaren.ember.app.price.PricingServiceFactory;
import lansaren.ember.bus.AeronMessageBusServiceFactory;
import lansaren.ember.definition.AeronDef;
import lansaren.ember.definition.IdleStrategyDef;
import lansaren.ember.definition.InstrumentServiceDef;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.definition.MessageBusServiceDef;
import lansaren.ember.definition.TradeConnectorDef;
import lansaren.ember.journal.compaction.CompactionProcessorFactory;
import lansaren.ember.journal.compaction.EmberCompactionDef;
import lansaren.ember.service.engine.router.OrderRouterFactory;
import lansaren.ember.service.valid.OrderRequestValidator;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/** The built-in defaults name classes that exist and bind without an ember.conf. */
class EmberDefaultConfTest {

    @Test
    void defaultsBind() {
        // withFallback puts the map in front of the defaults. setAllowUnresolved(true) lets
        // resolve() leave substitutions it cannot fill in place instead of throwing.
        Config config = ConfigFactory.parseMap(Collections.singletonMap("ember.work", "/tmp/work"))
                .withFallback(ConfigFactory.parseResources("ember-default.conf"))
                .resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true));

        // The journal directory is expected to derive from ember.work: /tmp/work gives
        // /tmp/work/journal.
        assertEquals(Paths.get("/tmp/work/journal"), ConfigUtil.createBean(config, "journal", JournalDef.class).getDirectory());
        assertTrue(ConfigUtil.createBean(config, "aeron", AeronDef.class).getDriver().isEmbedded());
        ConfigUtil.createBean(config, "messageBus", MessageBusServiceDef.class);
        // The settings subtree binds straight onto the factory class, not through a definition
        // bean.
        ConfigUtil.createBean(config, "messageBus.settings", AeronMessageBusServiceFactory.class);
        ConfigUtil.createBean(config, "instruments", InstrumentServiceDef.class);
        ConfigUtil.createBean(config, "compaction", EmberCompactionDef.class);
        ConfigUtil.createCustomFactory(config, "compaction.processor", CompactionProcessorFactory.class);
        ConfigUtil.createCustomFactory(config, "engine.router", OrderRouterFactory.class);
        ConfigUtil.createCustomFactory(config, "pricing", PricingServiceFactory.class);
        ConfigUtil.createCustomFactory(config, "feeSchedule", ExchangeFeesProviderFactory.class);
        // The last argument, the value returned for an absent path, is null here, so this check
        // fails unless the defaults define engine.validation.
        assertNotNull(ConfigUtil.createByCustomFactory(config, "engine.validation", OrderRequestValidator.class, null, null));
        assertNotNull(ConfigUtil.createBySpecifiedFactory(config, "engineIdleStrategy", IdleStrategyDef.class));
        assertEquals(Collections.emptyList(), config.getStringList("engine.nullDestinations"));

        // The sim template carries no name; the fallback adds name = SIM without overriding a name
        // the template itself might set.
        Config sim = config.getConfig("template.connector.sim").withFallback(ConfigFactory.parseString("name = SIM"));
        assertNotNull(ConfigUtil.createBean(sim, TradeConnectorDef.class).getFactory());
    }
}
