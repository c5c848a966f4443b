// Stand-in for the anvil utility library: String helpers.
package lansaren.anvil.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static String toString(final CharSequence text) {
        return text == null ? null : text.toString();
    }

    /** Drops one pair of surrounding double quotes. */
    public static String unquote(final String text) {
        return text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"' ?
            text.substring(1, text.length() - 1) : text;
    }
}
