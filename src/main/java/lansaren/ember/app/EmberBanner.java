/*
 * Logs one multi-line info entry with ASCII art on the left and, tabbed beside it, the process ID,
 * the app and client library versions, and the home and work directories. The main method prints
 * it through the EmberApp logger.
 */
package lansaren.ember.app;

import lansaren.anvil.util.SystemUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class EmberBanner {

    public static void print(Log log) {
        // Reading EmberAppInfo here can trigger its class initialization. If no home directory is
        // set, that throws before the entry is committed.
        log.info()
            .append('\n')
            .append("\n    ______          __             ").append("\t PID:              ").append(SystemUtil.pidString())
            .append("\n   / ____/___ ___  / /_  ___  _____").append("\t Version:          ").append(EmberAppInfo.VERSION)
            .append("\n  / __/ / __ `__ \\/ __ \\/ _ \\/ ___/").append("\t Timebase Client:  ").append(EmberAppInfo.TIMEBASE_VERSION)
            .append("\n / /___/ / / / / / /_/ /  __/ /    ").append("\t Home:             ").append(EmberAppInfo.HOME_DIR)
            .append("\n/_____/_/ /_/ /_/_.___/\\___/_/   ").append("\t Work:             ").append(EmberAppInfo.WORK_DIR)
            .append("\n                                     Copyright (c) 2017-2022 Example Corp")
            .append('\n')
            .commit();
    }

    public static void main(String[] args) {
        print(LogFactory.getLog(EmberApp.class));
    }
}
