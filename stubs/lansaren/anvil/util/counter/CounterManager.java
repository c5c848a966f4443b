// Stand-in for the anvil utility library: counters in a memory-mapped file (values, then metadata) through Agrona's CountersManager, readable by CounterReader from another process.
package lansaren.anvil.util.counter;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.agrona.IoUtil;
import org.agrona.concurrent.status.AtomicCounter;
import org.agrona.concurrent.status.CountersManager;
import org.agrona.concurrent.status.CountersReader;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class CounterManager implements CounterFactory, AutoCloseable {

    private final MappedByteBuffer mapping;
    private final CountersManager manager;

    public CounterManager(final String file, final int capacity) {
        this(Paths.get(file), capacity);
    }

    public CounterManager(final Path path, final int capacity) {
        final File file = path.toAbsolutePath().toFile();
        IoUtil.ensureDirectoryExists(file.getParentFile(), "counters directory");
        IoUtil.deleteIfExists(file);

        final int valuesLength = capacity * CountersReader.COUNTER_LENGTH;
        this.mapping = IoUtil.mapNewFile(file, valuesLength + (long) capacity * CountersReader.METADATA_LENGTH);
        this.manager = new CountersManager(
            new UnsafeBuffer(mapping.slice(valuesLength, capacity * CountersReader.METADATA_LENGTH)),
            new UnsafeBuffer(mapping.slice(0, valuesLength)),
            StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized Counter newCounter(final String name) {
        final AtomicCounter counter = manager.newCounter(name);
        return new Counter() {

            public void set(final long value) {
                counter.set(value);
            }

            public void setOrdered(final long value) {
                counter.setOrdered(value);
            }

            public void increment() {
                counter.increment();
            }

            public long incrementOrdered() {
                return counter.incrementOrdered();
            }
        };
    }

    @Override
    public void close() {
        IoUtil.unmap(mapping);
    }
}
