// Stand-in for the efix FIX engine: a parsed tag=value message; values are read in place from the buffer.
package lansaren.efix.message;

import com.epam.deltix.dfp.Decimal64Utils;

import org.agrona.DirectBuffer;

public class Message {

    public static final byte SOH = 1;
    private static final int MAX_FIELDS = 512;

    private final int[] tags = new int[MAX_FIELDS];
    private final int[] offsets = new int[MAX_FIELDS];
    private final int[] lengths = new int[MAX_FIELDS];
    private DirectBuffer buffer;
    private int count;

    /** @return false when the text is not a list of tag=value fields each ended by SOH */
    public boolean parse(DirectBuffer buffer, int offset, int length) {
        this.buffer = buffer;
        count = 0;
        int end = offset + length;
        int i = offset;
        while (i < end) {
            int tag = 0;
            byte b;
            while (i < end && (b = buffer.getByte(i)) != '=') {
                if (b < '0' || b > '9')
                    return false;
                tag = tag * 10 + (b - '0');
                i++;
            }
            if (i == end || tag == 0 || count == MAX_FIELDS)
                return false;
            int valueStart = ++i;
            while (i < end && buffer.getByte(i) != SOH)
                i++;
            if (i == end)
                return false;
            tags[count] = tag;
            offsets[count] = valueStart;
            lengths[count++] = i++ - valueStart;
        }
        return true;
    }

    public int size() {
        return count;
    }

    public int tagAt(int index) {
        return tags[index];
    }

    public String stringAt(int index) {
        return buffer.getStringWithoutLengthAscii(offsets[index], lengths[index]);
    }

    public boolean hasTag(int tag) {
        return indexOf(tag) >= 0;
    }

    /** @return the value of the first field with this tag, or null */
    public String getString(int tag) {
        int index = indexOf(tag);
        return index < 0 ? null : stringAt(index);
    }

    public long getLong(int tag, long defaultValue) {
        int index = indexOf(tag);
        return index < 0 ? defaultValue : buffer.parseLongAscii(offsets[index], lengths[index]);
    }

    public int getInt(int tag, int defaultValue) {
        return (int) getLong(tag, defaultValue);
    }

    public byte getByte(int tag, byte defaultValue) {
        int index = indexOf(tag);
        return index < 0 || lengths[index] == 0 ? defaultValue : buffer.getByte(offsets[index]);
    }

    public boolean getBoolean(int tag) {
        return getByte(tag, (byte) 'N') == 'Y';
    }

    /** @return the decimal value, or Decimal64Utils.NULL when the field is absent */
    public long getDecimal64(int tag) {
        String value = getString(tag);
        return value == null ? Decimal64Utils.NULL : Decimal64Utils.parse(value);
    }

    private int indexOf(int tag) {
        for (int i = 0; i < count; i++)
            if (tags[i] == tag)
                return i;
        return -1;
    }
}
