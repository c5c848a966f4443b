// Stand-in for the cluster library: an in-process coordinator: the first node to ask leads until its heartbeats stop.
package lansaren.cluster.coordinator.local;

import lansaren.anvil.util.Factory;
import lansaren.cluster.coordinator.intf.CoordinatorClient;

import java.util.HashMap;
import java.util.Map;

/** Also the factory bound at clusterCoordinator; all instances share the groups of this process. */
public class LocalCoordinatorClient implements CoordinatorClient, Factory<CoordinatorClient> {

    private static final Map<Long, long[]> LEADERS = new HashMap<>();

    @Override
    public CoordinatorClient create() {
        return this;
    }

    @Override
    public long elect(long groupId, long nodeId, long livenessTimeout) {
        synchronized (LEADERS) {
            final long now = System.currentTimeMillis();
            final long[] leader = LEADERS.get(groupId);
            if (leader == null || leader[0] == nodeId || now - leader[1] > livenessTimeout) {
                LEADERS.put(groupId, new long[]{nodeId, now});
                return nodeId;
            }
            return leader[0];
        }
    }

    @Override
    public void heartbeat(long groupId, long nodeId) {
        synchronized (LEADERS) {
            final long[] leader = LEADERS.get(groupId);
            if (leader != null && leader[0] == nodeId)
                leader[1] = System.currentTimeMillis();
        }
    }
}
