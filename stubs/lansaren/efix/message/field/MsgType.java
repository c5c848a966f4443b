// Stand-in for the efix FIX engine: values of the MsgType field (35).
package lansaren.efix.message.field;

import lansaren.anvil.util.ByteSequence;

public final class MsgType implements ByteSequence {

    public static final MsgType HEARTBEAT = new MsgType("0");
    public static final MsgType TEST_REQUEST = new MsgType("1");
    public static final MsgType RESEND_REQUEST = new MsgType("2");
    public static final MsgType SEQUENCE_RESET = new MsgType("4");
    public static final MsgType LOGOUT = new MsgType("5");
    public static final MsgType LOGON = new MsgType("A");
    public static final MsgType ORDER_SINGLE = new MsgType("D");

    private final String value;

    private MsgType(String value) {
        this.value = value;
    }

    @Override
    public int length() {
        return value.length();
    }

    @Override
    public byte byteAt(int index) {
        return (byte) value.charAt(index);
    }

    @Override
    public String toString() {
        return value;
    }
}
