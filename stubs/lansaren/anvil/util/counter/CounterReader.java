// Stand-in for the anvil utility library: reads the counters file that a CounterManager writes, possibly in another process.
package lansaren.anvil.util.counter;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.agrona.IoUtil;
import org.agrona.collections.IntObjConsumer;
import org.agrona.concurrent.status.CountersReader;

import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class CounterReader implements AutoCloseable {

    private static final int SLOT_LENGTH = CountersReader.COUNTER_LENGTH + CountersReader.METADATA_LENGTH;

    private final MappedByteBuffer mapping;
    private final CountersReader reader;

    public CounterReader(final String file) {
        this(Paths.get(file));
    }

    public CounterReader(final Path file) {
        this.mapping = IoUtil.mapExistingFile(file.toFile(), FileChannel.MapMode.READ_ONLY, "counters");
        final int capacity = mapping.capacity() / SLOT_LENGTH;
        final int valuesLength = capacity * CountersReader.COUNTER_LENGTH;
        this.reader = new CountersReader(
            new UnsafeBuffer(mapping.slice(valuesLength, capacity * CountersReader.METADATA_LENGTH)),
            new UnsafeBuffer(mapping.slice(0, valuesLength)),
            StandardCharsets.US_ASCII);
    }

    /** Calls the consumer with the id and label of every allocated counter. */
    public void forEach(final IntObjConsumer<String> consumer) {
        reader.forEach(consumer);
    }

    public long getCounterValue(final int id) {
        return reader.getCounterValue(id);
    }

    @Override
    public void close() {
        IoUtil.unmap(mapping);
    }
}
