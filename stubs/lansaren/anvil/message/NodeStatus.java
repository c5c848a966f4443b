// Stand-in for the framework message library: cluster node status.
package lansaren.anvil.message;

public enum NodeStatus {
    BOOTSTRAP, CANDIDATE, FOLLOWER, LEADER
}
