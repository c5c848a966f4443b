// Stand-in for the efix FIX engine: opens the TCP connection of an initiator session.
package lansaren.efix.endpoint.connector;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface Connector {

    /** @return a connected non-blocking channel, or null when the next attempt is not due yet */
    SocketChannel connect() throws IOException;
}
