// Stand-in for the TimeBase client library: version of the file-backed stand-in.
package lansaren.qsrv.hf.tickdb.client;

public final class Version {
    private Version() {
    }

    public static String getVersion() {
        return "file-1.0";
    }
}
