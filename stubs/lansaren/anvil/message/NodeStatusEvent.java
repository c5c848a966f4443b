// Stand-in for the framework message library: cluster node status event.
package lansaren.anvil.message;

public interface NodeStatusEvent {
    NodeStatus getNodeStatus();
    boolean hasNodeStatus();
    long getNodeId();
    boolean hasNodeId();
    long getLeaderNodeId();
    boolean hasLeaderNodeId();
    long getTerm();
    boolean hasTerm();
}
