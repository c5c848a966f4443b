/*
 * Resolves process-wide constants once, at class load. The home directory comes from the
 * ember.home property or the EMBER_HOME variable, and loading fails if neither is set. The work
 * directory comes from ember.work, then EMBER_WORK, and otherwise defaults to home. The lock and
 * counter file paths sit under the work directory. The static block reads the version from the
 * manifest of EmberApp's package and writes the canonical directories back into system properties.
 */
package lansaren.ember.app;

import lansaren.qsrv.hf.tickdb.client.Version;

import java.io.File;
import java.nio.file.Paths;

public class EmberAppInfo {

    public static final String APP_NAME = "ember";

    public static final String EMBER_HOME_PROP = "ember.home";
    public static final String EMBER_HOME_ENV_VAR = "EMBER_HOME";

    public static final String EMBER_WORK_PROP = "ember.work";
    public static final String EMBER_WORK_ENV_VAR = "EMBER_WORK";

    public static final String VERSION;
    public static final String TIMEBASE_VERSION = Version.getVersion();

    public static final String HOME_DIR = calcHomeDir();
    /**
     * This must stay after HOME_DIR, because static initializers run in textual order and
     * calcWorkDir falls back to HOME_DIR. Moving it earlier would make the fallback null.
     */
    public static final String WORK_DIR = calcWorkDir();

    public static final String LOCK_FILE = Paths.get(WORK_DIR, "ember.lock").toString();
    public static final String COUNTER_FILE = Paths.get(WORK_DIR, "counters.data").toString();

    public static final int JOURNAL_VERSION = 24;

    static {
        String version = EmberApp.class.getPackage().getImplementationVersion();
        // Falls back to "N/A" when the package reports no implementation version.
        VERSION = version == null ? "N/A" : version;

        // Writing the resolved values back lets later property readers see canonical paths, even
        // when they came from environment variables.
        System.setProperty(EMBER_HOME_PROP, HOME_DIR);
        System.setProperty(EMBER_WORK_PROP, WORK_DIR);
    }

    private static String calcHomeDir() {
        String result = System.getProperty(EMBER_HOME_PROP);
        if (result == null) {
            result = System.getenv(EMBER_HOME_ENV_VAR);
            if (result == null) {
                throw new IllegalArgumentException("Ember home is not specified. Please use jvm option -Dember.home or system environment variable EMBER_HOME");
            }
        }

        return canonizePath(result);
    }

    private static String calcWorkDir() {
        String result = System.getProperty(EMBER_WORK_PROP);
        if (result == null) {
            result = System.getenv(EMBER_WORK_ENV_VAR);
            if (result == null) {
                result = HOME_DIR;
            }
        }

        return canonizePath(result);
    }

    /**
     * If canonicalization throws, the input path is returned unchanged.
     */
    private static String canonizePath(String result) {
        try {
            result = new File(result).getCanonicalPath();
        } catch (Exception ignored) {}
        return result;
    }

}
