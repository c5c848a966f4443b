// Stand-in for the order service's message bus: the server side over Aeron; client requests go to the engine proxy, engine messages to the publication.
package lansaren.ember.service.bus.aeron;

import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.bus.client.api.MessageFrames;
import lansaren.ember.service.EmberService;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import io.aeron.Aeron;
import io.aeron.FragmentAssembler;
import io.aeron.Publication;
import io.aeron.Subscription;
import org.agrona.CloseHelper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AeronMessageBusService implements MessageBusService {

    private static final Log LOG = LogFactory.getLog(AeronMessageBusService.class);
    private static final long BACK_PRESSURE_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(1);

    private final Aeron aeron;
    private final String publicationChannel;
    private final int publicationStream;
    private final String subscriptionChannel;
    private final int subscriptionStream;
    private final ServiceProxy serviceProxy;
    private final Counter inbound;
    private final Counter outbound;
    private final ThreadFactory threadFactory;
    private final IdleStrategy idleStrategy;
    private final MessageFrames frames = new MessageFrames();
    private final UnsafeBuffer view = new UnsafeBuffer();
    private volatile boolean running;
    private Publication publication;
    private Subscription subscription;
    private Thread dispatcher;

    /** Requests go to the engine through serviceProxy in their binary form; ember is the same engine's call API. */
    public AeronMessageBusService(Aeron aeron, String publicationChannel, int publicationStream, String subscriptionChannel, int subscriptionStream,
                                  ServiceProxy serviceProxy, EmberService ember, CounterFactory counterFactory, ThreadFactory threadFactory, IdleStrategy idleStrategy) {
        this.aeron = aeron;
        this.publicationChannel = publicationChannel;
        this.publicationStream = publicationStream;
        this.subscriptionChannel = subscriptionChannel;
        this.subscriptionStream = subscriptionStream;
        this.serviceProxy = serviceProxy;
        this.inbound = counterFactory.newCounter("Inbound");
        this.outbound = counterFactory.newCounter("Outbound");
        this.threadFactory = threadFactory;
        this.idleStrategy = idleStrategy;
    }

    @Override
    public synchronized void open() {
        if (running)
            return;
        publication = aeron.addPublication(publicationChannel, publicationStream);
        subscription = aeron.addSubscription(subscriptionChannel, subscriptionStream);
        running = true;
        final FragmentAssembler assembler = new FragmentAssembler((buffer, offset, length, header) -> {
            view.wrap(buffer, offset, length);
            final int type = view.getInt(0);
            while (running && !serviceProxy.offer(type, view, MessageFrames.TYPE_LENGTH, length - MessageFrames.TYPE_LENGTH))
                idleStrategy.idle(0);
            inbound.increment();
        });
        dispatcher = threadFactory.newThread(() -> {
            while (running)
                idleStrategy.idle(subscription.poll(assembler, 64));
        });
        dispatcher.start();
        LOG.info("Message bus listens on %s:%s and publishes on %s:%s").with(subscriptionChannel).with(subscriptionStream)
                .with(publicationChannel).with(publicationStream);
    }

    /** Publishes to every client; dropped when no client is connected. */
    @Override
    public synchronized void send(Object message) {
        if (publication == null)
            return;
        final int length = frames.encode(message);
        final long deadline = System.nanoTime() + BACK_PRESSURE_TIMEOUT_NS;
        long result;
        while ((result = publication.offer(frames.buffer(), 0, length)) < 0) {
            if (result == Publication.NOT_CONNECTED || result == Publication.CLOSED)
                return;
            if (System.nanoTime() - deadline > 0) {
                LOG.warn("Message bus is back-pressured: message dropped %s").with(message);
                return;
            }
            Thread.yield();
        }
        outbound.increment();
    }

    @Override
    public void close() {
        final Thread thread;
        synchronized (this) {
            running = false;
            thread = dispatcher;
            dispatcher = null;
        }
        if (thread != null) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            CloseHelper.quietCloseAll(publication, subscription);
            publication = null;
        }
    }
}
