// Stand-in for the anvil utility library: file helpers, unchecked.
package lansaren.anvil.util.io;

import lansaren.anvil.util.LangUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class IoUtil {

    private IoUtil() {
    }

    public static FileChannel open(final Path file, final OpenOption... options) {
        try {
            return FileChannel.open(file, options);
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /** Sets the exact size, truncating or extending (with zeros) the file. */
    public static void resize(final FileChannel channel, final long size) {
        try {
            if (channel.size() > size)
                channel.truncate(size);
            else if (channel.size() < size)
                channel.write(ByteBuffer.allocate(1), size - 1);
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public static void createDirectories(final String directory) {
        createDirectories(Paths.get(directory));
    }

    public static void createDirectories(final Path directory) {
        try {
            Files.createDirectories(directory);
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public static void createParentDirectories(final String file) {
        createParentDirectories(Paths.get(file));
    }

    public static void createParentDirectories(final Path file) {
        final Path parent = file.toAbsolutePath().getParent();
        if (parent != null)
            createDirectories(parent);
    }

    /** Creates an empty file if absent; an existing file keeps its content. */
    public static void createFile(final String file) {
        final Path path = Paths.get(file);
        createParentDirectories(path);
        try {
            if (!Files.exists(path))
                Files.createFile(path);
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /** Deletes a directory tree; a missing directory is fine. */
    public static void deleteDirectory(final Path directory) {
        org.agrona.IoUtil.delete(directory.toFile(), false);
    }

    public static void unmap(final MappedByteBuffer buffer) {
        org.agrona.IoUtil.unmap(buffer);
    }
}
