// Stand-in for the message bus client library: logs the errors that Aeron reports.
package lansaren.ember.bus.client.aeron;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import org.agrona.ErrorHandler;

public final class DefaultErrorHandler implements ErrorHandler {

    public static final DefaultErrorHandler INSTANCE = new DefaultErrorHandler();

    private static final Log LOG = LogFactory.getLog(DefaultErrorHandler.class);

    private DefaultErrorHandler() {
    }

    @Override
    public void onError(Throwable error) {
        LOG.error("Aeron error: %s").with(error);
    }
}
