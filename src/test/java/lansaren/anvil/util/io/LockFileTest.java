package lansaren.anvil.util.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class LockFileTest {

    /** Run in a second JVM: exits 0 when it got the lock, 3 when refused. */
    public static void main(String[] args) {
        try (LockFile ignored = new LockFile(args[0])) {
            System.exit(0);
        } catch (IllegalStateException e) {
            System.exit(3);
        }
    }

    @Test
    void anotherProcessIsRefusedWhileTheLockIsHeld(@TempDir Path dir) throws Exception {
        final String file = dir.resolve("ember.lock").toString();
        try (LockFile lock = new LockFile(file)) {
            assertTrue(LockFile.isLocked(file));
            assertThrows(IllegalStateException.class, () -> new LockFile(Paths.get(file)));
            assertEquals(3, lockInOtherProcess(file));
        }
        assertFalse(LockFile.isLocked(file));
        assertEquals(0, lockInOtherProcess(file));
    }

    private static int lockInOtherProcess(String file) throws Exception {
        final String classPath = location(LockFileTest.class) + File.pathSeparator + location(LockFile.class);
        final String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", classPath, LockFileTest.class.getName(), file).inheritIO().start().waitFor();
    }

    private static String location(Class<?> type) throws Exception {
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
