/*
 * Runs EmberBanner in a child JVM with given home and work folders, waits for exit code 0, and
 * checks that the output shows the child's own process id and both folders on padded, labelled
 * lines.
 */
package lansaren.ember.app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EmberBannerTest {

    @Test
    void printsPidAndFolders(@TempDir Path home) throws Exception {
        try (ChildJvm banner = new ChildJvm(EmberBanner.class, "-Dember.home=" + home, "-Dember.work=" + home.resolve("work"))) {
            assertEquals(0, banner.stop(false));
            final String text = banner.output();
            assertTrue(text.contains("PID:              " + banner.pid() + "\n"), text);
            assertTrue(text.contains("Home:             " + home + "\n"), text);
            assertTrue(text.contains("Work:             " + home.resolve("work") + "\n"), text);
        }
    }
}
