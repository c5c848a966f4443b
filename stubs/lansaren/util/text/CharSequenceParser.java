// Stand-in for the util library: number parsing from CharSequences without copying.
package lansaren.util.text;

public final class CharSequenceParser {

    private CharSequenceParser() {
    }

    public static long parseLong(final CharSequence text) {
        if (text.length() == 0)
            throw new NumberFormatException("Empty text");
        return Long.parseLong(text, 0, text.length(), 10);
    }
}
