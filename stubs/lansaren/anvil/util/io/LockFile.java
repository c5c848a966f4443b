// Stand-in for the anvil utility library: exclusive inter-process lock on a file (an OS file lock), refused while another holder has it.
package lansaren.anvil.util.io;

import lansaren.anvil.util.LangUtil;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LockFile implements AutoCloseable {

    /** Files locked by this JVM: closing any channel of a file drops the process's OS lock, so these are not reopened. */
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();

    private final Path path;
    private final FileChannel channel;
    private final FileLock lock;

    public LockFile(final String file) {
        this(Paths.get(file));
    }

    public LockFile(final Path file) {
        this.path = file.toAbsolutePath().normalize();
        if (!HELD.add(path))
            throw new IllegalStateException("File is locked: " + file);

        FileChannel channel = null;
        try {
            IoUtil.createParentDirectories(file);
            channel = IoUtil.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            this.lock = tryLock(channel);
            if (lock == null)
                throw new IllegalStateException("File is locked by another process: " + file);
            this.channel = channel;
        } catch (final Throwable e) {
            if (channel != null)
                closeChannel(channel);
            HELD.remove(path);
            throw e;
        }
    }

    /** @return true while some holder, in this or another process, has the lock */
    public static boolean isLocked(final String file) {
        final Path path = Paths.get(file).toAbsolutePath().normalize();
        if (HELD.contains(path))
            return true;
        if (!Files.exists(path))
            return false;

        final FileChannel channel = IoUtil.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            final FileLock lock = tryLock(channel);
            if (lock == null)
                return true;
            lock.release();
            return false;
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        } finally {
            closeChannel(channel);
        }
    }

    @Override
    public void close() {
        try {
            lock.release();
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        } finally {
            try {
                closeChannel(channel);
            } finally {
                HELD.remove(path);
            }
        }
    }

    private static FileLock tryLock(final FileChannel channel) {
        try {
            return channel.tryLock();
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private static void closeChannel(final FileChannel channel) {
        try {
            channel.close();
        } catch (final IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }
}
