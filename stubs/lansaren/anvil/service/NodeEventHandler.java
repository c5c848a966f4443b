// Stand-in for the anvil service framework: receiver of cluster node status changes.
package lansaren.anvil.service;

import lansaren.anvil.message.NodeStatusEvent;

public interface NodeEventHandler {

    void onNodeStatusEvent(NodeStatusEvent event);
}
