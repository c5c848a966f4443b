// Stand-in for the anvil utility library: opens components in order, skipping nulls; on a failure the opened ones are closed.
package lansaren.anvil.util;

import java.util.Collection;

public final class OpenHelper {

    private OpenHelper() {
    }

    public static void open(final Collection<? extends Disposable> components) {
        open(components.toArray(new Disposable[0]));
    }

    public static void open(final Disposable... components) {
        for (int i = 0; i < components.length; i++) {
            try {
                if (components[i] != null)
                    components[i].open();
            } catch (final Throwable e) {
                for (int j = i - 1; j >= 0; j--) {
                    try {
                        if (components[j] != null)
                            components[j].close();
                    } catch (final Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw LangUtil.rethrowUnchecked(e);
            }
        }
    }
}
