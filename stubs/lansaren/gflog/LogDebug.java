// Stand-in for the gflog logging library: reports problems of the logging setup itself on stderr.
package lansaren.gflog;

public final class LogDebug {

    private LogDebug() {
    }

    public static void warn(final String message) {
        System.err.println("[log] WARN " + message);
    }
}
