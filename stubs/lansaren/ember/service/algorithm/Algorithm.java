// Stand-in for the server's algorithm framework: an algorithm is a destination of orders that may send its own.
package lansaren.ember.service.algorithm;

import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.Service;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.qsrv.hf.pub.InstrumentMessage;

/** All callbacks come on the algorithm's own thread. */
public interface Algorithm extends Service, OrderMessageHandler, InstrumentUpdateHandler, NodeEventHandler {
    long getId();

    String getName();

    void onMarketMessage(InstrumentMessage message);

    void onShutdownRequest(ShutdownRequest request);

    void onSessionStatusEvent(SessionStatusEvent event);

    void onBinaryMessage(BinaryMessage message);

    void onKillSwitchEvent(KillSwitchEvent event);
}
