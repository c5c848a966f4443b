// Stand-in for the cluster library: the client of the coordinator that elects each group's leader.
package lansaren.cluster.coordinator.intf;

public interface CoordinatorClient {

    /** Asks to lead the group; returns the id of the node that leads it now. */
    long elect(long groupId, long nodeId, long livenessTimeout);

    /** Keeps the node's leadership alive. */
    void heartbeat(long groupId, long nodeId);
}
