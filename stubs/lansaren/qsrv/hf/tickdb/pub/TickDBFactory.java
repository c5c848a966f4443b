// Stand-in for the TimeBase client library: opens the file-backed database a URL names.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.tickdb.comm.client.TickDBClient;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A "file:" URL names the folder itself. Any other URL (dxtick://host:port) names the folder
 * host_port under the root: system property timebase.root, else ${ember.work}/timebase, else
 * ${java.io.tmpdir}/timebase. Processes that use the same folder share the streams.
 */
public final class TickDBFactory {
    public static final String ROOT_PROPERTY = "timebase.root";
    private static volatile String applicationName = "";

    private TickDBFactory() {
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static DXTickDB createFromUrl(String url) {
        return new TickDBClient(folderOf(url));
    }

    public static DXTickDB openFromUrl(String url, boolean readOnly) {
        DXTickDB db = createFromUrl(url);
        db.open(readOnly);
        return db;
    }

    public static Path folderOf(String url) {
        URI uri = URI.create(url);
        if ("file".equals(uri.getScheme())) {
            return Paths.get(uri);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("TimeBase URL without host: " + url);
        }
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null) {
            String work = System.getProperty("ember.work");
            root = Paths.get(work != null ? work : System.getProperty("java.io.tmpdir"), "timebase").toString();
        }
        return Paths.get(root, uri.getPort() < 0 ? uri.getHost() : uri.getHost() + "_" + uri.getPort());
    }
}
