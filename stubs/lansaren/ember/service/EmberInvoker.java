// Stand-in for the order service framework: decodes one journal or queue record and calls the matching Ember method.
package lansaren.ember.service;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.SequenceFiller;
import lansaren.anvil.message.SequenceReset;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.risk.*;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.MutableTradeApiMessage;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.*;

public final class EmberInvoker<T extends Ember> {

    private final EmberDecoder decoder = new EmberDecoder();
    private OrderMessageDispatcher orders;
    private long sequence;

    /**
     * With maintainSequence, every record counts one in the running sequence: a trade message without a sequence
     * gets it stamped, one with a sequence moves the count there, SequenceReset and SequenceFiller set or advance it.
     */
    public void invoke(boolean maintainSequence, int messageType, Buffer buffer, int offset, int length, T target) {
        if (maintainSequence)
            sequence++;

        final Object message = decoder.decode(messageType, buffer, offset);
        if (message == null)
            return;

        if (maintainSequence)
            updateSequence(message);

        if (orders == null || orders.delegate != target)
            orders = new OrderMessageDispatcher(target);
        dispatch(message, target);
    }

    public long sequence() {
        return sequence;
    }

    private void updateSequence(Object message) {
        if (message instanceof MutableTradeApiMessage) {
            final MutableTradeApiMessage m = (MutableTradeApiMessage) message;
            if (m.hasSequence()) {
                if (m.getSequence() < sequence)
                    throw new IllegalArgumentException("Sequence: " + sequence + " more than in message: " + m.getSequence());
                sequence = m.getSequence();
            } else {
                m.setSequence(sequence);
            }
        } else if (message instanceof SequenceReset) {
            sequence = ((SequenceReset) message).getSequence();
        } else if (message instanceof SequenceFiller) {
            sequence += ((SequenceFiller) message).getDelta();
        }
    }

    private void dispatch(Object message, T target) {
        if (message instanceof InstrumentUpdate)
            InstrumentUpdateHandler.dispatch((InstrumentUpdate) message, target);
        else if (message instanceof OrderDiscardRequest)
            target.onDiscardOrderRequest((OrderDiscardRequest) message);
        else if (message instanceof SessionStatusEvent)
            target.onSessionStatusEvent((SessionStatusEvent) message);
        else if (message instanceof NodeStatusEvent)
            target.onNodeStatusEvent((NodeStatusEvent) message);
        else if (message instanceof KillSwitchRequest)
            target.onKillSwitchRequest((KillSwitchRequest) message);
        else if (message instanceof KillSwitchEvent)
            target.onKillSwitchEvent((KillSwitchEvent) message);
        else if (message instanceof RiskUpdateRequest)
            target.onRiskUpdateRequest((RiskUpdateRequest) message);
        else if (message instanceof RiskUpdateResponse)
            target.onRiskUpdateResponse((RiskUpdateResponse) message);
        else if (message instanceof RiskTableSnapshotRequest)
            target.onRiskTableSnapshotRequest((RiskTableSnapshotRequest) message);
        else if (message instanceof RiskTableSnapshotResponse)
            target.onRiskTableSnapshotResponse((RiskTableSnapshotResponse) message);
        else if (message instanceof PositionRequest)
            target.onPositionRequest((PositionRequest) message);
        else if (message instanceof PositionSnapshot)
            target.onPositionSnapshot((PositionSnapshot) message);
        else if (message instanceof PositionResetRequest)
            target.onPositionReset((PositionResetRequest) message);
        else if (message instanceof ServiceKillSwitchRequest)
            target.onServiceKillSwitchRequest((ServiceKillSwitchRequest) message);
        else if (message instanceof ServiceListRequest)
            target.onServiceListRequest((ServiceListRequest) message);
        else if (message instanceof BinaryMessage)
            target.onBinaryMessage((BinaryMessage) message);
        else if (message instanceof ShutdownRequest)
            target.onShutdownRequest((ShutdownRequest) message);
        else if (message instanceof ShutdownResponse)
            target.onShutdownResponse((ShutdownResponse) message);
        else if (message instanceof TradeApiMessage)
            orders.dispatch((TradeApiMessage) message);
    }
}
