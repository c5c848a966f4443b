// Stand-in for the anvil utility library: ALPHANUMERIC(10) text packed in a long (6 bits per char from the top, length in the low 4 bits).
package lansaren.anvil.util.codec;

import lansaren.anvil.util.AsciiStringBuilder;

public final class AlphanumericCodec {

    public static final long NULL = Long.MIN_VALUE;
    public static final int MAX_LENGTH = 10;

    private AlphanumericCodec() {
    }

    public static boolean isValidAndNotEmpty(final CharSequence text) {
        if (text == null || text.length() == 0 || text.length() > MAX_LENGTH)
            return false;

        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c < 0x20 || c > 0x5F)
                return false;
        }

        return true;
    }

    public static void verifyNotEmpty(final CharSequence text) {
        if (text == null || text.length() == 0)
            throw new IllegalArgumentException("Alphanumeric value is empty");
    }

    /** @return NULL for null text, 0 for empty text */
    public static long encode(final CharSequence text) {
        if (text == null)
            return NULL;

        final int length = text.length();
        if (length != 0 && !isValidAndNotEmpty(text))
            throw new IllegalArgumentException("Not an ALPHANUMERIC(10) value: " + text);

        long value = length;
        for (int i = 0; i < length; i++)
            value |= (long) (text.charAt(i) & 0x3F) << (58 - 6 * i);

        return value;
    }

    public static String decode(final long value) {
        return value == NULL ? null : decode(value, new AsciiStringBuilder(MAX_LENGTH)).toString();
    }

    public static AsciiStringBuilder decode(final long value, final AsciiStringBuilder builder) {
        if (value == NULL)
            return builder.append("null");

        final int length = (int) (value & 0xF);
        if (length > MAX_LENGTH)
            throw new IllegalArgumentException("Not an ALPHANUMERIC(10) value: " + value);

        for (int i = 0; i < length; i++) {
            final int code = (int) (value >>> (58 - 6 * i)) & 0x3F;
            builder.append((char) (code < 0x20 ? code + 0x40 : code));
        }

        return builder;
    }
}
