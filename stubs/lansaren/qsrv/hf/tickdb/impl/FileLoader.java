// Stand-in for the TimeBase client library: appends messages to a stream file, one line each.
package lansaren.qsrv.hf.tickdb.impl;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

final class FileLoader implements TickLoader<InstrumentMessageInfo> {
    private final Path file;
    private boolean truncate;
    private FileChannel channel;
    private boolean closed;

    FileLoader(Path file, boolean truncate) {
        this.file = file;
        this.truncate = truncate;
    }

    /** Each message is written with one call, so a reader never sees half a line as complete. */
    @Override
    public void send(InstrumentMessageInfo message) {
        if (closed) {
            throw new IllegalStateException("Loader is closed: " + file);
        }
        try {
            if (truncate) {
                truncateFrom(message.getTimeStampMs());
                truncate = false;
            }
            if (channel == null) {
                channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            }
            byte[] line = (MessageCodec.encode((InstrumentMessage) message) + "\n").getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.wrap(line);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the lines older than the time and the comments; the file is replaced whole, which live readers detect. */
    private void truncateFrom(long time) throws IOException {
        List<String> kept = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8).stream()
            .filter(line -> line.trim().isEmpty() || line.startsWith("#") || MessageCodec.time(MessageCodec.parse(line)) < time)
            .collect(Collectors.toList()) : Collections.emptyList();
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, kept, StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
