/*
 * Each test parses a HOCON string with Typesafe Config and passes it to ConfigUtil with a target
 * class, either a definition class or one of the nested beans at the end. It then asserts on the
 * fields of the built object, or on the ConfigException subtype that is thrown. The nested beans
 * cover setter naming, annotated long fields, nested lists and maps, ConfigAware initialisation,
 * injection and a factory named by class.
 */
package lansaren.ember.util;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.definition.JournalDef;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigUtilTest {

    @Test
    void bindsJournalSection() {
        Config config = ConfigFactory.parseString("journal { directory = /tmp/j, segmentCount = 4, segmentSize = 16M, "
                + "partitionSize = 1G, checksum = true, storageThresholdWarn = 100, storageThresholdError = 10 }");
        JournalDef def = ConfigUtil.createBean(config, "journal", JournalDef.class);
        assertEquals(Paths.get("/tmp/j"), def.getDirectory());
        // HOCON size units are binary here: 16M is expected as 16 << 20 = 16,777,216 bytes and 1G
        // as 1L << 30 = 1,073,741,824.
        assertEquals(16 << 20, def.getSegmentSize());
        assertEquals(1L << 30, def.getPartitionSize());
        assertTrue(def.isChecksum());
    }

    @Test
    void fieldWithoutOptionalIsRequired() {
        // Only storageThresholdError is left out, and the Missing exception is expected to name it
        // in its message.
        Config config = ConfigFactory.parseString("directory = /tmp/j, segmentCount = 4, segmentSize = 16M, partitionSize = 1G, checksum = true, storageThresholdWarn = 100");
        ConfigException e = assertThrows(ConfigException.Missing.class, () -> ConfigUtil.createBean(config, JournalDef.class));
        assertTrue(e.getMessage().contains("storageThresholdError"), e.getMessage());
    }

    @Test
    void bindsEnumAndNestedDelay() {
        // Lowercase on_failure is expected to match the ON_FAILURE constant, and delay is a nested
        // object whose create() builds the Delay.
        Config config = ConfigFactory.parseString("policy = on_failure, delay { initial = 1s, max = 3s, step = 1s }");
        RestartStrategyDef def = ConfigUtil.createBean(config, RestartStrategyDef.class);
        assertEquals(RestartPolicy.ON_FAILURE, def.getPolicy());
        Delay delay = def.getDelay().create();
        assertEquals(1000, delay.get());
        delay.increase();
        delay.increase();
        delay.increase();
        // The assertion expects the delay, in milliseconds, to stop at the 3s max after three
        // increases from 1000.
        assertEquals(3000, delay.get());
    }

    @Test
    void badValuesAreReported() {
        // An unknown enum constant, a duration that does not parse and a class name that cannot be
        // loaded must each raise a ConfigException.
        assertThrows(ConfigException.class, () -> ConfigUtil.createBean(ConfigFactory.parseString("policy = SOMETIMES, delay {initial = 1s, max = 1s, step = 1s}"), RestartStrategyDef.class));
        assertThrows(ConfigException.class, () -> ConfigUtil.createBean(ConfigFactory.parseString("policy = NEVER, delay {initial = soon, max = 1s, step = 1s}"), RestartStrategyDef.class));
        assertThrows(ConfigException.BadValue.class, () -> ConfigUtil.getClass(ConfigFactory.parseString("factory = no.such.Type"), "factory"));
    }

    @Test
    void annotatedLongsAndSetterNames() {
        // Quoted strings are expected to parse as decimal64 values, 2m as two minutes in
        // milliseconds (2 * 60 * 1000 = 120,000), and the absent note keeps its @Optional default.
        Config config = ConfigFactory.parseString("isDMA = false, price = \"1.25\", venue = NYSE, timeout = 2m, "
                + "legs = [{ price = 2 }, { price = \"0.5\" }], limits { a = 1, b = 2 }");
        Bean bean = ConfigUtil.createBean(config, Bean.class);
        assertFalse(bean.dma);
        assertEquals(Decimal64Utils.parse("1.25"), bean.price);
        assertEquals(AlphanumericCodec.encode("NYSE"), bean.venue);
        assertEquals(120_000, bean.timeout);
        assertEquals(Decimal64Utils.parse("0.5"), bean.legs.get(1).price);
        assertEquals(2, bean.limits.get("b"));
        assertEquals("kept", bean.note);
    }

    @Test
    void configAwareBeanWithFilledRequiredField() {
        // Neither seen nor items appears in the config, yet both are @Required; creation must
        // still succeed, and init receives the config whose root holds X and Y, giving 2 entries.
        Aware bean = ConfigUtil.createBean(ConfigFactory.parseString("X = 1, Y = 2"), Aware.class);
        assertEquals(2, bean.seen.size());
    }

    @Test
    void injectsRegisteredObjectsForAbsentKeys() {
        // The config is empty, so name can only come from the injector's String entry; the null
        // entry registered for Integer serves the optional count, which is not checked.
        SimpleBeanInjectionService injector = new SimpleBeanInjectionService();
        injector.put("shared", String.class);
        injector.put(null, Integer.class);
        Injected bean = ConfigUtil.createBean(ConfigFactory.empty(), Injected.class, injector);
        assertEquals("shared", bean.name);
    }

    @Test
    void customFactories() {
        // settings.word = hi is expected to be bound onto the Greeter named as factory before its
        // create() appends the exclamation mark.
        Config config = ConfigFactory.parseString("greeter { factory = \"" + Greeter.class.getName() + "\", settings.word = hi }");
        assertEquals("hi!", ConfigUtil.createByCustomFactory(config, "greeter", String.class, null, "none"));
        // An absent path yields the last argument instead of throwing.
        assertEquals("none", ConfigUtil.createByCustomFactory(config, "absent", String.class, null, "none"));
        assertTrue(ConfigUtil.createCustomFactory(config, "greeter", Factory.class) instanceof Greeter);
        // Greeter is a Factory but not a Runnable, so asking for it as Runnable must fail with
        // BadValue.
        assertThrows(ConfigException.BadValue.class, () -> ConfigUtil.createCustomFactory(config, "greeter", Runnable.class));
    }

    public static class Bean {
        @Optional boolean dma = true;
        @Decimal long price;
        @Alphanumeric long venue;
        @Duration long timeout;
        List<Leg> legs;
        Map<String, Integer> limits;
        @Optional String note = "kept";

        /**
         * The key isDMA is expected to reach dma through this setter, since no field bears that
         * name.
         */
        public void setIsDMA(boolean value) {
            dma = value;
        }
    }

    public static class Leg {
        @Decimal long price;
    }

    public static class Aware implements ConfigAware {
        @Required final Map<String, Object> seen = new HashMap<>();
        @Required Map<String, Object> items = new HashMap<>();

        @Override
        public void init(Config config) {
            seen.putAll(config.root().unwrapped());
        }
    }

    public static class Injected {
        @Required String name;
        @Optional Integer count;
    }

    public static class Greeter implements Factory<String> {
        String word;

        @Override
        public String create() {
            return word + "!";
        }
    }
}
