package lansaren.ember.message;

import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.MutableSequenceReset;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ember.journal.reader.EmberJsonJournalReader;
import lansaren.ember.journal.writer.EmberJsonJournalWriter;
import lansaren.ember.message.risk.MutableRiskCondition;
import lansaren.ember.message.risk.MutableRiskLimit;
import lansaren.ember.message.risk.MutableRiskTableCommand;
import lansaren.ember.message.risk.MutableRiskUpdateRequest;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.message.service.MutableServiceKillSwitchRequest;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.MutableCurrencyUpdate;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.MutablePositionSnapshot;
import lansaren.util.collections.generated.ObjectArrayList;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EmberCodecTest {

    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(256);
    private final EmberDecoder decoder = new EmberDecoder();

    @Test
    void binaryAndJsonRoundTripOfEachFamily() throws IOException {
        for (Object message : samples()) {
            Object binary = viaBinary(message, EmberDecoder.VERSION);
            assertSame(message.getClass(), binary.getClass());
            assertEquals(message.toString(), binary.toString());

            Object json = viaJson(message.toString());
            assertSame(message.getClass(), json.getClass());
            assertEquals(message.toString(), json.toString());
        }
    }

    @Test
    void jsonJournalToolsReadBackWhatTheyWrite() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (EmberJsonJournalWriter writer = new EmberJsonJournalWriter(out)) {
            samples().forEach(writer::write);
        }
        List<Object> read = new ArrayList<>();
        EmberJsonJournalReader reader = new EmberJsonJournalReader(new JsonFactory().createParser(out.toByteArray()));
        while (reader.read(read::add)) {
        }
        reader.close();
        assertEquals(samples().toString(), read.toString());
    }

    @Test
    void unsetFieldsStayUnset() throws IOException {
        MutableOrderNewRequest empty = new MutableOrderNewRequest();
        assertEquals("{\"$type\":\"OrderNewRequest\"}", empty.toString());

        MutableOrderNewRequest binary = (MutableOrderNewRequest) viaBinary(empty, EmberDecoder.VERSION);
        MutableOrderNewRequest json = (MutableOrderNewRequest) viaJson(empty.toString());
        for (MutableOrderNewRequest request : new MutableOrderNewRequest[]{binary, json}) {
            assertFalse(request.hasTimestamp());
            assertFalse(request.hasSequence());
            assertFalse(request.hasLimitPrice());
            assertFalse(request.hasSourceId());
            assertFalse(request.hasOrderId());
            assertFalse(request.hasSide());
            assertFalse(request.hasAttributes());
            assertEquals(Decimal64Utils.NULL, request.getLimitPrice());
        }
    }

    @Test
    void olderVersionLeavesOutLaterFields() {
        MutableOrderTradeReportEvent event = tradeReport();
        MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(event);
        int current = encoder.encode(event, buffer, 0);
        int old = encoder.encode(event, buffer, 0, 10);
        assertTrue(old < current);

        MutableOrderTradeReportEvent decoded = (MutableOrderTradeReportEvent) decoder.decode(encoder.getMessageType(), buffer, 0, 10);
        assertFalse(decoded.hasAggressorSide());
        assertFalse(decoded.hasMultiLegReportingType());
        assertTrue(decoded.hasExternalOrderId());
        assertEquals(event.getTradePrice(), decoded.getTradePrice());
        assertEquals(event.getCommissionCurrency(), decoded.getCommissionCurrency());
        assertEquals("ORD-1", decoded.getOrderId().toString());

        MutableOrderNewRequest request = orderNewRequest();
        MutableOrderNewRequest oldRequest = (MutableOrderNewRequest) viaBinary(request, 19);
        assertFalse(oldRequest.hasAttributes());
        assertTrue(oldRequest.hasUserData());
    }

    @Test
    void unknownTypeDecodesToNull() {
        assertNull(decoder.decode(0, buffer, 0));
        assertNull(decoder.decode(10_000, buffer, 0));
    }

    @Test
    void otherImplementationsAreEncodedAsTheirMessageType() {
        CustomAttribute attribute = new CustomAttribute() {
            public int getKey() { return 7; }
            public boolean hasKey() { return true; }
            public CharSequence getValue() { return "x=\"y\""; }
            public boolean hasValue() { return true; }
        };
        MutableOrderNewRequest request = orderNewRequest();
        ObjectArrayList<CustomAttribute> attributes = new ObjectArrayList<>();
        attributes.add(attribute);
        request.setAttributes(attributes);

        MutableOrderNewRequest decoded = (MutableOrderNewRequest) viaBinary(request, EmberDecoder.VERSION);
        assertEquals(7, decoded.getAttributes().getObjectNoRangeCheck(0).getKey());
        assertEquals("x=\"y\"", decoded.getAttributes().getObjectNoRangeCheck(0).getValue().toString());

        OrderNewRequest subclass = new MutableOrderNewRequest() { };
        assertEquals("{\"$type\":\"OrderNewRequest\"}", subclass.toString());
        assertEquals(EmberEncoder.INSTANCE.getEncoder(request).getMessageType(),
                EmberEncoder.INSTANCE.getEncoder(subclass).getMessageType());
        assertThrows(IllegalArgumentException.class, () -> EmberEncoder.INSTANCE.getEncoder("text"));
    }

    @Test
    void copyKeepsClassAndReuseClears() {
        MutableOrderTradeReportEvent event = tradeReport();
        OrderTradeEvent copy = ((OrderTradeEvent) event).copy();
        assertSame(MutableOrderTradeReportEvent.class, copy.getClass());
        assertEquals(event.toString(), copy.toString());

        event.reuse();
        assertFalse(event.hasTradePrice());
        assertFalse(event.hasTimestamp());
        assertEquals("{\"$type\":\"OrderTradeReportEvent\"}", event.toString());
        assertTrue(((OrderTradeReportEvent) copy).hasTradePrice());

        MutableSessionStatusEvent status = new MutableSessionStatusEvent();
        status.setStatus(SessionStatus.CONNECTED);
        status.setDescription("up");
        assertEquals(status.toString(), new MutableSessionStatusEvent(status).toString());
    }

    @Test
    void dispatchedInterfacesDoNotSubtypeEachOther() throws ClassNotFoundException {
        List<Class<?>> interfaces = new ArrayList<>();
        for (int i = 1; i < EmberDecoder.TYPES.length; i++) {
            Class<?> type = EmberDecoder.TYPES[i];
            interfaces.add(Class.forName(type.getPackage().getName() + '.' + type.getSimpleName().substring(7)));
        }
        for (Class<?> a : interfaces) {
            for (Class<?> b : interfaces) {
                assertTrue(a == b || !a.isAssignableFrom(b), b + " is a " + a);
            }
        }
    }

    private Object viaBinary(Object message, int version) {
        MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(message);
        encoder.encode(message, buffer, 16, version);
        return decoder.decode(encoder.getMessageType(), buffer, 16, version);
    }

    private static Object viaJson(String text) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(text)) {
            parser.nextToken();
            return EmberJsonCodec.INSTANCE.decode(parser);
        }
    }

    private static List<Object> samples() {
        List<Object> result = new ArrayList<>();
        result.add(orderNewRequest());
        result.add(tradeReport());

        MutableRiskCondition condition = new MutableRiskCondition();
        condition.setKey(ProjectionKey.Trader);
        condition.setValue("T1");
        MutableRiskLimit limit = new MutableRiskLimit();
        limit.setName("MaxOrderSize");
        limit.setValue("100");
        ObjectArrayList<RiskCondition> conditions = new ObjectArrayList<>();
        conditions.add(condition);
        ObjectArrayList<RiskLimit> limits = new ObjectArrayList<>();
        limits.add(limit);
        MutableRiskTableCommand command = new MutableRiskTableCommand();
        command.setCmdType(RiskTableCommandType.INSERT);
        command.setConditions(conditions);
        command.setLimits(limits);
        ObjectArrayList<RiskTableCommand> commands = new ObjectArrayList<>();
        commands.add(command);
        MutableRiskUpdateRequest risk = new MutableRiskUpdateRequest();
        risk.setProjection("Trader");
        risk.setCommands(commands);
        risk.setTimestamp(1_700_000_000_123L);
        result.add(risk);

        MutableCurrencyUpdate currency = new MutableCurrencyUpdate();
        currency.setSymbol("EUR/USD");
        currency.setInstrumentType(InstrumentType.FX);
        currency.setBaseCurrency(AlphanumericCodec.encode("EUR"));
        currency.setCurrency(AlphanumericCodec.encode("USD"));
        currency.setMultiplier(Decimal64Utils.parse("0.00001"));
        result.add(currency);

        MutablePositionSnapshot position = new MutablePositionSnapshot();
        position.setProjectionPath("Trader[T1]/Symbol[BTCUSD]");
        position.setRelative(true);
        position.setSize(Decimal64Utils.parse("-2.5"));
        position.setAverageCost(Decimal64Utils.NaN);
        result.add(position);

        MutableServiceKillSwitchRequest service = new MutableServiceKillSwitchRequest();
        service.setDestinationId(AlphanumericCodec.encode("SIM"));
        service.setReason("line1\nline2\\");
        result.add(service);

        MutableNodeStatusEvent node = new MutableNodeStatusEvent();
        node.setNodeStatus(NodeStatus.LEADER);
        node.setTerm(3);
        result.add(node);
        MutableSequenceReset reset = new MutableSequenceReset();
        reset.setSequence(42);
        result.add(reset);
        return result;
    }

    private static MutableOrderNewRequest orderNewRequest() {
        MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setTimestamp(1_700_000_000_000L);
        request.setSourceId(AlphanumericCodec.encode("TRADER-CLI"));
        request.setDestinationId(AlphanumericCodec.encode("SIM"));
        request.setOrderId("Ö-1");
        request.setSide(Side.SELL);
        request.setQuantity(Decimal64Utils.parse("1.5"));
        request.setLimitPrice(Decimal64Utils.parse("101.25"));
        request.setOrderType(OrderType.LIMIT);
        request.setTimeInForce(TimeInForce.GOOD_TILL_CANCEL);
        request.setUserData("note");
        request.setFlags(1 << OrderFlags.MANUAL.ordinal());
        MutableCustomAttribute attribute = new MutableCustomAttribute();
        attribute.setKey(1);
        attribute.setValue("abc");
        ObjectArrayList<CustomAttribute> attributes = new ObjectArrayList<>();
        attributes.add(attribute);
        request.setAttributes(attributes);
        return request;
    }

    private static MutableOrderTradeReportEvent tradeReport() {
        MutableOrderTradeReportEvent event = new MutableOrderTradeReportEvent();
        event.setTimestamp(1_700_000_000_500L);
        event.setSequence(5);
        event.setOrderId("ORD-1");
        event.setExternalOrderId("EXT-1");
        event.setEventId("E1");
        event.setOrderStatus(OrderStatus.PARTIALLY_FILLED);
        event.setTradePrice(Decimal64Utils.parse("100"));
        event.setTradeQuantity(Decimal64Utils.parse("0.5"));
        event.setCommissionCurrency(AlphanumericCodec.encode("USD"));
        event.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);
        event.setMultiLegReportingType(MultiLegReportingType.INDIVIDUAL_LEG_SECURITY);
        return event;
    }
}
