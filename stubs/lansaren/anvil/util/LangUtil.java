// Stand-in for the anvil utility library: language helpers (through Agrona).
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /** Throws the given throwable unchecked; the return type lets callers write "throw rethrowUnchecked(e)". */
    public static RuntimeException rethrowUnchecked(final Throwable error) {
        org.agrona.LangUtil.rethrowUnchecked(error);
        return null;
    }
}
