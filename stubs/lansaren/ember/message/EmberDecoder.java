// Stand-in for the trading message library: binary decoder of the messages, one type id per message class.
package lansaren.ember.message;

import lansaren.anvil.message.MessageLayout;
import lansaren.anvil.message.MutableMessage;
import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.MutableSequenceFiller;
import lansaren.anvil.message.MutableSequenceReset;
import lansaren.anvil.message.MutableShutdownRequest;
import lansaren.anvil.message.MutableShutdownResponse;
import lansaren.ember.message.risk.*;
import lansaren.ember.message.service.MutableServiceKillSwitchRequest;
import lansaren.ember.message.service.MutableServiceListRequest;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.*;
import org.agrona.DirectBuffer;

public class EmberDecoder {

    /** The current journal version; the binary forms of versions 1 to 23 leave out the fields added later. */
    public static final int VERSION = 24;

    /** Message classes by type id (the index). */
    static final Class<?>[] TYPES = {null,
        MutableOrderNewRequest.class, MutableOrderReplaceRequest.class, MutableOrderCancelRequest.class,
        MutableOrderStatusRequest.class, MutableOrderMassCancelRequest.class, MutableOrderMassStatusRequest.class,
        MutableOrderListRequest.class, MutableOrderPendingNewEvent.class, MutableOrderNewEvent.class,
        MutableOrderRejectEvent.class, MutableOrderPendingCancelEvent.class, MutableOrderCancelEvent.class,
        MutableOrderCancelRejectEvent.class, MutableOrderPendingReplaceEvent.class, MutableOrderReplaceEvent.class,
        MutableOrderReplaceRejectEvent.class, MutableOrderTradeReportEvent.class, MutableOrderTradeCancelEvent.class,
        MutableOrderTradeCorrectEvent.class, MutableOrderStatusEvent.class, MutableOrderRestateEvent.class,
        MutableSessionStatusEvent.class, MutableBinaryMessage.class, MutableOrderDiscardRequest.class,
        MutablePositionRequest.class, MutablePositionResetRequest.class, MutablePositionSnapshot.class,
        MutableKillSwitchRequest.class, MutableKillSwitchEvent.class, MutableRiskUpdateRequest.class,
        MutableRiskUpdateResponse.class, MutableRiskTableSnapshotRequest.class, MutableRiskTableSnapshotResponse.class,
        MutableServiceKillSwitchRequest.class, MutableServiceListRequest.class,
        MutableBondUpdate.class, MutableCfdUpdate.class, MutableCurrencyUpdate.class, MutableCustomInstrumentUpdate.class,
        MutableEquityUpdate.class, MutableEtfUpdate.class, MutableFutureUpdate.class, MutableIndexUpdate.class,
        MutableOptionUpdate.class, MutableSyntheticUpdate.class,
        MutableNodeStatusEvent.class, MutableSequenceReset.class, MutableSequenceFiller.class,
        MutableShutdownRequest.class, MutableShutdownResponse.class};

    public Object decode(int type, DirectBuffer buffer, int offset) {
        return decode(type, buffer, offset, VERSION);
    }

    /** A new message read from the binary form of that journal version, or null for an unknown type. */
    public Object decode(int type, DirectBuffer buffer, int offset, int version) {
        if (type <= 0 || type >= TYPES.length) {
            return null;
        }
        MessageLayout layout = MessageLayout.of(TYPES[type]);
        MutableMessage message = layout.create();
        layout.decode(buffer, offset, version, message);
        return message;
    }

    static Class<?> type(String name) {
        for (int i = 1; i < TYPES.length; i++) {
            if (MessageLayout.of(TYPES[i]).name().equals(name)) {
                return TYPES[i];
            }
        }
        throw new IllegalArgumentException("Unknown message type: " + name);
    }
}
