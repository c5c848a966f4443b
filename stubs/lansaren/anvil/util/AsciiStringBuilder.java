// Stand-in for the anvil utility library: reusable text builder that is a CharSequence, with appenders for ids and decimals.
package lansaren.anvil.util;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

public class AsciiStringBuilder implements CharSequence, Appendable {

    private final StringBuilder text;

    public AsciiStringBuilder() {
        this(64);
    }

    public AsciiStringBuilder(final int capacity) {
        this.text = new StringBuilder(capacity);
    }

    public AsciiStringBuilder clear() {
        text.setLength(0);
        return this;
    }

    @Override
    public AsciiStringBuilder append(final CharSequence value) {
        text.append(value);
        return this;
    }

    @Override
    public AsciiStringBuilder append(final CharSequence value, final int start, final int end) {
        text.append(value, start, end);
        return this;
    }

    @Override
    public AsciiStringBuilder append(final char value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(final long value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(final Object value) {
        text.append(value);
        return this;
    }

    /** Appends the text of an alphanumeric id, as AlphanumericCodec.decode gives it. */
    public AsciiStringBuilder appendAlphanumeric(final long value) {
        return AlphanumericCodec.decode(value, this);
    }

    /** Appends a decimal64 value, "null" for the null value. */
    public AsciiStringBuilder appendDecimal64(final long value) {
        return append(Decimal64Utils.isNull(value) ? "null" : Decimal64Utils.toString(value));
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
