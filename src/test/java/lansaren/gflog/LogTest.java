package lansaren.gflog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {

    private static final Log LOG = LogFactory.getLog(LogTest.class);

    @AfterEach
    void reset() {
        LogConfigurator.unconfigure();
    }

    @Test
    void loggerMadeBeforeConfigurationFollowsIt() {
        List<String> lines = new ArrayList<>();
        LogConfig config = new LogConfig();
        config.addLogger(new Logger(LogLevel.WARN, (level, name, thread, nanos, message) -> lines.add(level + " " + message)));
        LogConfigurator.configure(config);

        LOG.info("hidden %s").with(1);
        LogEntry entry = LOG.warn("%s of %s");
        entry.with("one");
        assertTrue(lines.isEmpty());
        entry.with(2L);
        LOG.error("no placeholders");
        LOG.error().append("x=").append(3).commit();

        assertEquals(List.of("WARN one of 2", "ERROR no placeholders", "ERROR x=3"), lines);
    }
}
