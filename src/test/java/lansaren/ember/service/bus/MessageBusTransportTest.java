package lansaren.ember.service.bus;

import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.bus.client.aeron.AeronMessageBus;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.bus.client.ebit.EbitMessageBus;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.service.bus.aeron.AeronMessageBusService;
import lansaren.ember.service.bus.ebit.EbitMessageBusService;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;
import io.aeron.driver.ThreadingMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** A console-like client sends an order over each transport; a server that acknowledges every order sends the event back. */
class MessageBusTransportTest {

    private final AtomicReference<MessageBusService> server = new AtomicReference<>();

    @Test
    void requestAndEventOverAeron(@TempDir Path dir) {
        final MediaDriver.Context driverContext = new MediaDriver.Context().aeronDirectoryName(dir.toString())
                .threadingMode(ThreadingMode.SHARED).dirDeleteOnStart(true);
        try (MediaDriver driver = MediaDriver.launch(driverContext);
             Aeron serverAeron = Aeron.connect(new Aeron.Context().aeronDirectoryName(dir.toString()))) {
            server.set(new AeronMessageBusService(serverAeron, "aeron:ipc", 2, "aeron:ipc", 1, new AcknowledgingEngine(),
                    null, NoOpCounterFactory.INSTANCE, Thread::new, new SleepingIdleStrategy(1_000_000)));
            roundTrip(new AeronMessageBus(Aeron.connect(new Aeron.Context().aeronDirectoryName(dir.toString())), "aeron:ipc", 1, "aeron:ipc", 2));
        }
    }

    @Test
    void requestAndEventOverTcp() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server.set(new EbitMessageBusService("localhost", port, new AcknowledgingEngine(), Thread::new));
        roundTrip(new EbitMessageBus("localhost", port));
    }

    private void roundTrip(MessageBus bus) {
        server.get().open();
        try (MessageBus clientBus = bus; Duplex duplex = clientBus.addDuplex()) {
            final MutableOrderNewRequest request = new MutableOrderNewRequest();
            request.setSourceId(AlphanumericCodec.encode("TRADER"));
            request.setDestinationId(AlphanumericCodec.encode("SIM"));
            request.setOrderId("42");
            request.setTimestamp(System.currentTimeMillis());
            duplex.onNewOrderRequest(request);

            final AtomicReference<ApiMessage> received = new AtomicReference<>();
            final MultiplexedSubscriber subscriber = new MultiplexedSubscriber(received::set);
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (received.get() == null && System.nanoTime() < deadline)
                duplex.poll(subscriber, 16);

            final OrderNewEvent event = assertInstanceOf(OrderNewEvent.class, received.get());
            assertEquals("42", event.getOrderId().toString());
            assertEquals(AlphanumericCodec.encode("TRADER"), event.getDestinationId());
        } finally {
            server.get().close();
        }
    }

    /** Stands in for the engine behind the service proxy: decodes each request and acknowledges new orders on the bus. */
    private final class AcknowledgingEngine implements ServiceProxy {
        private final EmberDecoder decoder = new EmberDecoder();

        @Override
        public boolean offer(int messageType, Buffer buffer, int offset, int length) {
            final Object message = decoder.decode(messageType, buffer, offset);
            if (message instanceof OrderNewRequest) {
                final OrderNewRequest request = (OrderNewRequest) message;
                final MutableOrderNewEvent event = new MutableOrderNewEvent();
                event.setSourceId(request.getDestinationId());
                event.setDestinationId(request.getSourceId());
                event.setOrderId(request.getOrderId());
                event.setTimestamp(request.getTimestamp());
                server.get().onOrderNewEvent(event);
            }
            return true;
        }

        @Override
        public void signalToClose() {
        }

        @Override
        public boolean awaitClose(long timeout, TimeUnit unit) {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }
    }
}
