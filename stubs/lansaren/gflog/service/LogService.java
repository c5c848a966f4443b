// Stand-in for the gflog logging library: the running log service; this one writes in the caller's thread.
package lansaren.gflog.service;

public class LogService {

    public synchronized void submit(final Runnable write) {
        write.run();
    }

    public void close() {
    }
}
