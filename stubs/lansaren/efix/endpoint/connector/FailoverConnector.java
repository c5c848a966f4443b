// Stand-in for the efix FIX engine: tries its connectors in turn, moving to the next after a failure.
package lansaren.efix.endpoint.connector;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public final class FailoverConnector implements Connector {

    private final Connector[] connectors;
    private int current;

    public FailoverConnector(Connector[] connectors) {
        this.connectors = connectors;
    }

    @Override
    public SocketChannel connect() throws IOException {
        try {
            return connectors[current].connect();
        } catch (IOException e) {
            current = (current + 1) % connectors.length;
            throw e;
        }
    }
}
