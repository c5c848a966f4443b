/*
 * Test warehouse loader that buffers appended records in memory and writes them to a text file
 * only when commit is called, one line per record beginning with its sequence and a tab. select
 * scans every line of that file and returns the largest sequence, so a loader created later
 * resumes after the highest committed record. setFile must be called before create, because create
 * resolves the path once for the loader it returns.
 */
package lansaren.ember.data.warehouse;

import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.warehouse.api.loader.DataLoader;
import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.ember.warehouse.api.loader.DataLoaderFactory;
import lansaren.ember.warehouse.api.message.OrderData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Warehouse loader plug-in (tests and README): keeps records as "sequence TAB text" lines in settings.file, written on commit only. */
public class FileDataLoaderFactory implements DataLoaderFactory<DataLoader<Object>> {

    /**
     * Static, so it counts hard commits from every loader in the JVM; it is bumped only after the
     * write has succeeded.
     */
    static final AtomicInteger HARD_COMMITS = new AtomicInteger();

    private String file;

    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public DataLoader<Object> create(DataLoaderContext context) {
        final Path path = Paths.get(file);
        return new DataLoader<Object>() {
            private final List<String> pending = new ArrayList<>();

            @Override
            public long select() {
                long last = 0;
                try {
                    // A missing file means nothing was committed yet, so select returns 0. With
                    // lines "7\t…" and "12\t…" it returns 12. Every line must hold a tab, or
                    // substring fails.
                    if (Files.exists(path))
                        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8))
                            last = Math.max(last, Long.parseLong(line.substring(0, line.indexOf('\t'))));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return last;
            }

            @Override
            public void append(Object record) {
                // Order data is keyed by its close sequence; any other record must be a
                // TradeApiMessage, or the cast throws ClassCastException.
                final long sequence = record instanceof OrderData ? ((OrderData) record).getCloseSequence() : ((TradeApiMessage) record).getSequence();
                pending.add(sequence + "\t" + record);
            }

            @Override
            public void commit(boolean hard) {
                try {
                    // CREATE with APPEND makes the file on first commit and adds to its end. An
                    // empty buffer still creates the file.
                    Files.write(path, pending, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Cleared only after the write returns, so a commit that throws leaves its records
                // buffered.
                pending.clear();
                if (hard)
                    HARD_COMMITS.incrementAndGet();
            }

            /** Records appended since the last commit are dropped, as a store would lose them. */
            @Override
            public void close() {
                pending.clear();
            }
        };
    }
}
