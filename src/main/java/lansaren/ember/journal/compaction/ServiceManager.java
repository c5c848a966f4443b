/*
 * Keeps one service kill-switch request per destination id and writes them to a snapshot on
 * demand. Each incoming request is stored as a new MutableServiceKillSwitchRequest built from it.
 * A later request for the same destination replaces the earlier one, so only the latest survives.
 * reuse empties the map between snapshots.
 */
package lansaren.ember.journal.compaction;

import lansaren.anvil.util.Reusable;
import lansaren.ember.message.service.MutableServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.service.ServiceRequestHandler;

import org.agrona.collections.Long2ObjectHashMap;

final class ServiceManager implements ServiceRequestHandler, Reusable {

    private final Long2ObjectHashMap<ServiceKillSwitchRequest> map = new Long2ObjectHashMap<>();

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        final long id = request.getDestinationId();
        // Example: requests for destinations 7, 9, then 7 again leave two entries, with the second
        // request for 7 replacing the first.
        map.put(id, new MutableServiceKillSwitchRequest(request));
    }

    @Override
    public void onServiceListRequest(ServiceListRequest request) {
        // do not write
    }

    public void append(EmberJournalSnapshot snapshot) {
        // Entries come out in hash-map iteration order, not in the order the requests arrived.
        for (ServiceKillSwitchRequest msg : map.values()) {
            snapshot.write(msg);
        }
    }

    @Override
    public void reuse() {
        // Called from the processor's onBegin, so each snapshot starts with no entries.
        map.clear();
    }
}
