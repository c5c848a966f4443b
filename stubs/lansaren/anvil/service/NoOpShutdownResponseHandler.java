// Stand-in for the anvil service framework: a shutdown response handler that ignores responses.
package lansaren.anvil.service;

import lansaren.anvil.message.ShutdownResponse;

public final class NoOpShutdownResponseHandler implements ShutdownResponseHandler {

    public static final NoOpShutdownResponseHandler INSTANCE = new NoOpShutdownResponseHandler();

    private NoOpShutdownResponseHandler() {
    }

    @Override
    public void onShutdownResponse(ShutdownResponse response) {
    }
}
