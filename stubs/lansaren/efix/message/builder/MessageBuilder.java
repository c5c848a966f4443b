// Stand-in for the efix FIX engine: writes tag=value fields, each ended by SOH, into a buffer.
package lansaren.efix.message.builder;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.efix.message.Message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class MessageBuilder {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    private MutableBuffer buffer;
    private int size;

    public MessageBuilder wrap(MutableBuffer buffer) {
        this.buffer = buffer;
        size = 0;
        return this;
    }

    public MessageBuilder clear() {
        size = 0;
        return this;
    }

    public int size() {
        return size;
    }

    public MutableBuffer buffer() {
        return buffer;
    }

    public MessageBuilder startField(int tag) {
        size += buffer.putNaturalIntAscii(size, tag);
        buffer.putByte(size++, (byte) '=');
        return this;
    }

    public MessageBuilder appendString(CharSequence value) {
        for (int i = 0; i < value.length(); i++)
            buffer.putByte(size++, (byte) value.charAt(i));
        return this;
    }

    public MessageBuilder appendLong(long value) {
        size += buffer.putLongAscii(size, value);
        return this;
    }

    public MessageBuilder appendByte(byte value) {
        buffer.putByte(size++, value);
        return this;
    }

    public MessageBuilder endField() {
        buffer.putByte(size++, Message.SOH);
        return this;
    }

    public MessageBuilder addString(int tag, CharSequence value) {
        return startField(tag).appendString(value).endField();
    }

    public MessageBuilder addInt(int tag, int value) {
        return startField(tag).appendLong(value).endField();
    }

    public MessageBuilder addLong(int tag, long value) {
        return startField(tag).appendLong(value).endField();
    }

    /** Adds a one-character field; the value is the character's code. */
    public MessageBuilder addByte(int tag, int value) {
        return startField(tag).appendByte((byte) value).endField();
    }

    public MessageBuilder addBoolean(int tag, boolean value) {
        return addByte(tag, value ? 'Y' : 'N');
    }

    public MessageBuilder addDouble(int tag, double value, int precision) {
        return addString(tag, BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).toPlainString());
    }

    public MessageBuilder addDecimal64(int tag, long value) {
        return addString(tag, Decimal64Utils.toString(value));
    }

    /** Writes UTCTimestamp text with milliseconds, for example 20240131-09:30:00.250. */
    public MessageBuilder addTimestamp(int tag, long epochMillis) {
        return addString(tag, TIMESTAMP.format(Instant.ofEpochMilli(epochMillis)));
    }
}
