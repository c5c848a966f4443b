// Stand-in for the TimeBase client library: reads stream files from a time on, merged by time.
package lansaren.qsrv.hf.tickdb.impl;

import com.google.gson.JsonObject;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamTruncatedException;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.util.concurrent.IntermittentlyAvailableCursor;
import lansaren.util.concurrent.NextResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

/**
 * Forward cursors read each file from its start, skip messages older than the time and merge the
 * streams by time (the earlier stream wins ties). A live cursor then waits for lines appended
 * later; a replaced or shortened file ends it with StreamTruncatedException. A reversed cursor
 * gives the messages at or before the time, newest first.
 */
public final class FileCursor implements TickCursor, IntermittentlyAvailableCursor {
    private final List<Source> sources = new ArrayList<>();
    private final long time;
    private final boolean live;
    private final boolean raw;
    private final TypeLoader loader;
    private final Predicate<JsonObject> filter;
    private List<JsonObject> reversed;
    private InstrumentMessage message;
    private Runnable availabilityListener;
    private boolean waiting;
    private volatile boolean closed;

    public FileCursor(long time, SelectionOptions options, Predicate<JsonObject> filter, List<FileStream> streams) {
        this.time = time;
        this.live = options.live && !options.reversed;
        this.raw = options.raw;
        this.loader = options.typeLoader != null ? options.typeLoader : ParentIgnoringTypeLoader.INSTANCE;
        this.filter = filter;
        for (FileStream stream : streams) {
            sources.add(new Source(stream));
        }
        if (options.reversed) {
            reversed = new ArrayList<>();
            for (Source source : sources) {
                for (JsonObject json; (json = source.poll()) != null; ) {
                    if (source.headTime <= time) {
                        reversed.add(json);
                    }
                }
            }
            reversed.sort((a, b) -> Long.compare(MessageCodec.time(a), MessageCodec.time(b)));
        }
    }

    @Override
    public boolean next() {
        while (true) {
            NextResult result = nextIfAvailable();
            if (result == NextResult.OK) {
                return true;
            }
            if (result == NextResult.END_OF_CURSOR || closed) {
                return false;
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
        }
    }

    @Override
    public NextResult nextIfAvailable() {
        if (closed) {
            return NextResult.END_OF_CURSOR;
        }
        if (reversed != null) {
            if (reversed.isEmpty()) {
                return NextResult.END_OF_CURSOR;
            }
            message = MessageCodec.decode(reversed.remove(reversed.size() - 1), raw, loader);
            return NextResult.OK;
        }
        Source best = null;
        for (Source source : sources) {
            if (source.head == null) {
                source.head = source.poll();
            }
            if (source.head != null && (best == null || source.headTime < best.headTime)) {
                best = source;
            }
        }
        if (best == null) {
            waiting = live;
            return live ? NextResult.UNAVAILABLE : NextResult.END_OF_CURSOR;
        }
        if (waiting && availabilityListener != null) {
            availabilityListener.run();
        }
        waiting = false;
        message = MessageCodec.decode(best.head, raw, loader);
        best.head = null;
        return NextResult.OK;
    }

    @Override
    public InstrumentMessage getMessage() {
        return message;
    }

    @Override
    public void setAvailabilityListener(Runnable listener) {
        this.availabilityListener = listener;
    }

    @Override
    public void close() {
        closed = true;
    }

    private final class Source {
        private final FileStream stream;
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private long position;
        private Object fileKey;
        private JsonObject head;
        private long headTime;

        Source(FileStream stream) {
            this.stream = stream;
        }

        /** The next selected message of this stream, or null when none is stored yet. */
        JsonObject poll() {
            while (true) {
                if (lines.isEmpty()) {
                    read();
                    if (lines.isEmpty()) {
                        return null;
                    }
                }
                String line = lines.poll();
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                JsonObject json = MessageCodec.parse(line);
                long messageTime = MessageCodec.time(json);
                if ((reversed != null || messageTime >= time) && filter.test(json)) {
                    headTime = messageTime;
                    return json;
                }
            }
        }

        private void read() {
            try (FileChannel channel = FileChannel.open(stream.file(), StandardOpenOption.READ)) {
                Object key = Files.readAttributes(stream.file(), BasicFileAttributes.class).fileKey();
                long size = channel.size();
                if (position > 0 && (size < position || !Objects.equals(key, fileKey))) {
                    throw new StreamTruncatedException("Stream " + stream.getKey() + " was truncated");
                }
                fileKey = key;
                if (size == position) {
                    return;
                }
                ByteBuffer buffer = ByteBuffer.allocate((int) (size - position));
                while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
                    // reads up to the size seen above
                }
                String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
                int end = text.lastIndexOf('\n') + 1;
                position += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
                for (String line : text.substring(0, end).split("\n")) {
                    lines.add(line);
                }
            } catch (NoSuchFileException e) {
                if (position > 0) {
                    throw new StreamTruncatedException("Stream " + stream.getKey() + " was deleted");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
