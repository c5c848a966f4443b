// Stand-in for the anvil utility library: closes resources, skipping nulls; the first failure is rethrown after all are closed.
package lansaren.anvil.util;

import java.util.Collection;

public final class CloseHelper {

    private CloseHelper() {
    }

    public static void close(final AutoCloseable resource) {
        close(new AutoCloseable[]{resource});
    }

    public static void close(final Collection<? extends AutoCloseable> resources) {
        if (resources != null)
            close(resources.toArray(new AutoCloseable[0]));
    }

    public static void close(final AutoCloseable... resources) {
        if (resources == null)
            return;

        Throwable error = null;
        for (final AutoCloseable resource : resources) {
            try {
                if (resource != null)
                    resource.close();
            } catch (final Throwable e) {
                if (error == null)
                    error = e;
                else
                    error.addSuppressed(e);
            }
        }

        if (error != null)
            LangUtil.rethrowUnchecked(error);
    }
}
