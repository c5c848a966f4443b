// Stand-in for the trading message library: root of the API messages.
package lansaren.ember.message.common;

import lansaren.anvil.util.AppendableEntryBuilder;

public interface ApiMessage {
    long getTimestamp();
    boolean hasTimestamp();
    long getSourceId();
    boolean hasSourceId();
    long getDestinationId();
    boolean hasDestinationId();
    void appendTo(AppendableEntryBuilder builder);
}
