// Stand-in for the anvil utility library: null-safe CharSequence helpers.
package lansaren.anvil.util;

public final class CharSequenceUtil {

    private CharSequenceUtil() {
    }

    public static boolean isEmptyOrNull(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean equals(final CharSequence a, final CharSequence b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return compare(a, b, false) == 0;
    }

    public static int indexOf(final CharSequence text, final char c) {
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == c)
                return i;
        return -1;
    }

    public static boolean contains(final CharSequence text, final char c) {
        return indexOf(text, c) >= 0;
    }

    /** Compares char by char; null sorts first. */
    public static int compare(final CharSequence a, final CharSequence b, final boolean ignoreCase) {
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);

        final int length = Math.min(a.length(), b.length());
        for (int i = 0; i < length; i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            if (ignoreCase) {
                x = Character.toUpperCase(x);
                y = Character.toUpperCase(y);
            }
            if (x != y)
                return x - y;
        }
        return a.length() - b.length();
    }
}
