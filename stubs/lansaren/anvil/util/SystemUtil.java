// Stand-in for the anvil utility library: process and console helpers.
package lansaren.anvil.util;

public final class SystemUtil {

    private SystemUtil() {
    }

    public static String pidString() {
        return Long.toString(ProcessHandle.current().pid());
    }

    /** Clears an ANSI terminal and moves the cursor home. */
    public static void clearScreen() {
        System.out.print("\033[H\033[2J");
        System.out.flush();
    }
}
