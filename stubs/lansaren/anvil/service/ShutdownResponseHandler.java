// Stand-in for the anvil service framework: receiver of shutdown responses.
package lansaren.anvil.service;

import lansaren.anvil.message.ShutdownResponse;

public interface ShutdownResponseHandler {

    void onShutdownResponse(ShutdownResponse response);
}
