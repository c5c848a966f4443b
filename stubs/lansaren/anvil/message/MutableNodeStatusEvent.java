// Stand-in for the framework message library: mutable cluster node status event.
package lansaren.anvil.message;

public class MutableNodeStatusEvent extends MutableMessage implements NodeStatusEvent {
    private NodeStatus nodeStatus;
    private long nodeId = Long.MIN_VALUE;
    private long leaderNodeId = Long.MIN_VALUE;
    private long term = Long.MIN_VALUE;

    public NodeStatus getNodeStatus() { return nodeStatus; }
    public void setNodeStatus(NodeStatus value) { nodeStatus = value; }
    public boolean hasNodeStatus() { return nodeStatus != null; }
    public long getNodeId() { return nodeId; }
    public void setNodeId(long value) { nodeId = value; }
    public boolean hasNodeId() { return nodeId != Long.MIN_VALUE; }
    public long getLeaderNodeId() { return leaderNodeId; }
    public void setLeaderNodeId(long value) { leaderNodeId = value; }
    public boolean hasLeaderNodeId() { return leaderNodeId != Long.MIN_VALUE; }
    public long getTerm() { return term; }
    public void setTerm(long value) { term = value; }
    public boolean hasTerm() { return term != Long.MIN_VALUE; }
}
