// Stand-in for the server's TimeBase helpers: acts on the loss of the TimeBase connection.
package lansaren.ember.service.timebase;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.util.Disposable;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.service.EmberService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.spi.conn.DisconnectEventListener;

public class TimebaseConnectionWatchdog implements DisconnectEventListener, NodeEventHandler, Disposable {
    private static final Log LOG = LogFactory.getLog(TimebaseConnectionWatchdog.class);

    public enum TimebaseDisconnectAction {
        /** Halts all trading through a kill switch request. */
        HaltTrading,
        LogOnly
    }

    private final TimebaseDisconnectAction action;
    private final EmberService service;
    private volatile boolean leader;

    public TimebaseConnectionWatchdog(TimebaseDisconnectAction action, EmberService service) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void onDisconnected() {
        LOG.warn("TimeBase connection lost");
        if (leader && action == TimebaseDisconnectAction.HaltTrading) {
            MutableKillSwitchRequest request = new MutableKillSwitchRequest();
            request.setAction(KillSwitchAction.HALT);
            request.setReason("TimeBase connection lost");
            request.setTimestamp(System.currentTimeMillis());
            service.onKillSwitchRequest(request);
        }
    }

    @Override
    public void onReconnected() {
        LOG.info("TimeBase connection restored");
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        leader = event.getNodeStatus() == NodeStatus.LEADER;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
