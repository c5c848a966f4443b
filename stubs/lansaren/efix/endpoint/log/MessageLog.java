// Stand-in for the efix FIX engine: receives every inbound and outbound FIX message of a session.
package lansaren.efix.endpoint.log;

import lansaren.anvil.util.buffer.Buffer;

public interface MessageLog {

    void log(boolean inbound, long time, Buffer buffer, int offset, int length);

    void flush();

    void open();

    void close();
}
