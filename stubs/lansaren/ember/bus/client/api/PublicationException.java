// Stand-in for the message bus client library: a request that could not be sent in time or at all.
package lansaren.ember.bus.client.api;

import lansaren.anvil.util.TimeoutException;

public class PublicationException extends TimeoutException {

    public PublicationException(String message) {
        super(message);
    }

    public PublicationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
