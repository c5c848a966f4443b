// Stand-in for the thread affinity library: makes named threads that pin themselves (Linux taskset) to the mask their layout gives; unpinned where the machine allows none.
package lansaren.thread.affinity;

import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.BitSet;

public class PinnedThreadFactory extends NamedThreadFactory {

    private static final Log LOG = LogFactory.getLog(PinnedThreadFactory.class);

    private final AffinityLayout layout;

    public PinnedThreadFactory(final String name, final AffinityLayout layout) {
        super(name);
        this.layout = layout;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return super.newThread(() -> {
            final BitSet mask = layout.getMask(Thread.currentThread());
            if (mask != null && !mask.isEmpty())
                pin(mask);
            runnable.run();
        });
    }

    private static void pin(final BitSet mask) {
        final String cpus = mask.stream().collect(StringBuilder::new, (s, i) -> s.append(s.length() > 0 ? "," : "").append(i),
            StringBuilder::append).toString();
        try {
            final String tid = Files.readSymbolicLink(Paths.get("/proc/thread-self")).getFileName().toString();
            final Process process = new ProcessBuilder("taskset", "-p", "-c", cpus, tid).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0)
                throw new IllegalStateException("taskset exit code " + process.exitValue());
            LOG.info("Thread %s pinned to CPUs %s").with(Thread.currentThread().getName()).with(cpus);
        } catch (final Throwable e) {
            LOG.warn("Thread %s not pinned to CPUs %s: %s").with(Thread.currentThread().getName()).with(cpus).with(e.toString());
        }
    }
}
