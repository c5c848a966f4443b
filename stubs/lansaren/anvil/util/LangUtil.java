// Stand-in for the anvil utility library: language helpers.
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /** Throws the given throwable unchecked; the return type lets callers write "throw rethrowUnchecked(e)". */
    public static RuntimeException rethrowUnchecked(final Throwable error) {
        LangUtil.<RuntimeException>sneakyThrow(error);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(final Throwable error) throws T {
        throw (T) error;
    }
}
