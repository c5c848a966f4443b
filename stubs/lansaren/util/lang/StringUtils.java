// Stand-in for the util library: null-safe text helpers.
package lansaren.util.lang;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean equals(final CharSequence a, final CharSequence b) {
        return a == null ? b == null : b != null && a.toString().contentEquals(b);
    }
}
