package lansaren.anvil.util.counter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CounterManagerTest {

    @Test
    void readerSeesCountersWrittenThroughTheFile(@TempDir Path dir) {
        final Path file = dir.resolve("sub/counters.dat");
        try (CounterManager manager = new CounterManager(file, 16)) {
            final Counter role = new ParentCounterFactory("Ember", manager).newCounter("Role");
            final Counter accepts = new ParentCounterFactory("Gateway", "FIX1", manager).newCounter("Accepts");
            role.setOrdered(3);
            accepts.increment();
            assertEquals(1, accepts.incrementOrdered());

            try (CounterReader reader = new CounterReader(file)) {
                final Map<String, Long> values = new HashMap<>();
                reader.forEach((id, label) -> values.put(label, reader.getCounterValue(id)));
                assertEquals(Map.of("Ember.Role", 3L, "Gateway.FIX1.Accepts", 2L), values);

                role.set(4);
                reader.forEach((id, label) -> values.put(label, reader.getCounterValue(id)));
                assertEquals(4L, values.get("Ember.Role"));
            }
        }
    }
}
