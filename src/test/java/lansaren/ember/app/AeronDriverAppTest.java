/*
 * Starts AeronDriverApp in a child JVM with an ember.conf that turns off the embedded driver, and
 * reads the driver directory from the driver's log line. It then connects an Aeron client there
 * and checks that an IPC publication and subscription on stream 7 connect to each other. Finally
 * it sends SIGTERM and expects exit code 0.
 */
package lansaren.ember.app;

import io.aeron.Aeron;
import io.aeron.Publication;
import io.aeron.Subscription;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class AeronDriverAppTest {

    @Test
    void clientsTalkThroughTheDriverUntilItStops(@TempDir Path home) throws Exception {
        Files.write(home.resolve("ember.conf"), "aeron.driver.embedded = false\n".getBytes());
        try (ChildJvm driver = new ChildJvm(AeronDriverApp.class, "-Dember.home=" + home)) {
            // until joins the lines with '\n', so the pattern ends in a newline, and the group
            // captures the directory up to the period that closes the line.
            final Matcher line = Pattern.compile(".*running under directory: (.*)\\.\n").matcher(driver.until(".*running under directory: .*"));
            assertTrue(line.find());
            assertEquals(home.resolve("aeron").toString(), line.group(1));
            try (Aeron client = Aeron.connect(new Aeron.Context().aeronDirectoryName(line.group(1)));
                 Subscription subscription = client.addSubscription("aeron:ipc", 7);
                 Publication publication = client.addPublication("aeron:ipc", 7)) {
                // Polls every 10 ms for up to 500 rounds, about 5 seconds, until both ends see
                // each other.
                for (int i = 0; i < 500 && !(publication.isConnected() && subscription.isConnected()); i++)
                    Thread.sleep(10);
                assertTrue(publication.isConnected() && subscription.isConnected());
            }
            // stop(true) sends SIGTERM, so exit code 0 shows that the driver ends cleanly on that
            // signal.
            assertEquals(0, driver.stop(true));
        }
    }
}
