// Stand-in for the trading message library: mutable root of the API messages.
package lansaren.ember.message.common;

import lansaren.anvil.message.MutableMessage;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.annotation.Timestamp;

public abstract class MutableApiMessage extends MutableMessage implements ApiMessage {
    private long timestamp = Long.MIN_VALUE;
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(@Required @Timestamp long value) { timestamp = value; }
    public boolean hasTimestamp() { return timestamp != Long.MIN_VALUE; }
    public long getSourceId() { return sourceId; }
    public void setSourceId(@Required @Alphanumeric long value) { sourceId = value; }
    public boolean hasSourceId() { return sourceId != Long.MIN_VALUE; }
    public long getDestinationId() { return destinationId; }
    public void setDestinationId(@Required @Alphanumeric long value) { destinationId = value; }
    public boolean hasDestinationId() { return destinationId != Long.MIN_VALUE; }
}
