// Stand-in for the efix FIX engine: the standard header fields of a received message.
package lansaren.efix.message;

public class Header {

    private String msgType;
    private String senderCompId;
    private String targetCompId;
    private int msgSeqNum;
    private boolean possDup;

    public void set(Message message) {
        msgType = message.getString(35);
        senderCompId = message.getString(49);
        targetCompId = message.getString(56);
        msgSeqNum = message.getInt(34, 0);
        possDup = message.getBoolean(43);
    }

    public String msgType() {
        return msgType;
    }

    public String senderCompId() {
        return senderCompId;
    }

    public String targetCompId() {
        return targetCompId;
    }

    public int msgSeqNum() {
        return msgSeqNum;
    }

    public boolean possDup() {
        return possDup;
    }
}
