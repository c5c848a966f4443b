// Stand-in for the message bus client library: the bus over Aeron; requests go to the server's subscription, its publication comes back.
package lansaren.ember.bus.client.aeron;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MessageFrames;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.bus.client.api.Publication;
import lansaren.ember.bus.client.api.PublicationException;
import lansaren.ember.bus.client.api.Subscription;

import io.aeron.Aeron;
import io.aeron.FragmentAssembler;
import org.agrona.CloseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AeronMessageBus implements MessageBus {

    private static final long DEFAULT_TIMEOUT_MS = 5000;

    private final Aeron aeron;
    private final String publicationChannel;
    private final int publicationStream;
    private final String subscriptionChannel;
    private final int subscriptionStream;
    private final List<AutoCloseable> resources = new ArrayList<>();
    private boolean closed;

    public AeronMessageBus(Aeron aeron, String publicationChannel, int publicationStream, String subscriptionChannel, int subscriptionStream) {
        this.aeron = aeron;
        this.publicationChannel = publicationChannel;
        this.publicationStream = publicationStream;
        this.subscriptionChannel = subscriptionChannel;
        this.subscriptionStream = subscriptionStream;
    }

    @Override
    public Publication addPublication() {
        return addPublication(DEFAULT_TIMEOUT_MS);
    }

    @Override
    public synchronized Publication addPublication(long timeoutMs) {
        return register(new AeronDuplex(aeron.addPublication(publicationChannel, publicationStream), null, timeoutMs));
    }

    @Override
    public synchronized Subscription addSubscription() {
        return register(new AeronDuplex(null, aeron.addSubscription(subscriptionChannel, subscriptionStream), 0));
    }

    @Override
    public synchronized Duplex addDuplex() {
        return register(new AeronDuplex(aeron.addPublication(publicationChannel, publicationStream),
                aeron.addSubscription(subscriptionChannel, subscriptionStream), DEFAULT_TIMEOUT_MS));
    }

    private <T extends AutoCloseable> T register(T resource) {
        if (closed)
            throw new IllegalStateException("Message bus is closed");
        resources.add(resource);
        return resource;
    }

    /** Closes what it made and the Aeron client; a second call does nothing. */
    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            CloseHelper.quietCloseAll(resources);
            CloseHelper.quietClose(aeron);
        }
    }

    private static final class AeronDuplex implements Duplex {
        private final io.aeron.Publication publication;
        private final io.aeron.Subscription subscription;
        private final long timeoutNs;
        private final MessageFrames frames = new MessageFrames();
        private final UnsafeBuffer view = new UnsafeBuffer();
        private MultiplexedSubscriber subscriber;
        private final FragmentAssembler assembler = new FragmentAssembler((buffer, offset, length, header) -> {
            view.wrap(buffer, offset, length);
            subscriber.dispatch(frames.decode(view, 0));
        });

        AeronDuplex(io.aeron.Publication publication, io.aeron.Subscription subscription, long timeoutMs) {
            this.publication = publication;
            this.subscription = subscription;
            this.timeoutNs = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        }

        @Override
        public synchronized void send(Object message) {
            if (publication == null)
                throw new UnsupportedOperationException("Subscription only");
            final int length = frames.encode(message);
            final long deadline = System.nanoTime() + timeoutNs;
            long result;
            while ((result = publication.offer(frames.buffer(), 0, length)) < 0) {
                if (result == io.aeron.Publication.CLOSED || result == io.aeron.Publication.MAX_POSITION_EXCEEDED)
                    throw new PublicationException("Message bus publication is closed");
                if (System.nanoTime() - deadline > 0)
                    throw new PublicationException(result == io.aeron.Publication.NOT_CONNECTED ?
                            "Message bus is not connected (is the server running?)" : "Message bus is back-pressured");
                Thread.yield();
            }
        }

        @Override
        public int poll(MultiplexedSubscriber subscriber, int limit) {
            if (subscription == null)
                throw new UnsupportedOperationException("Publication only");
            this.subscriber = subscriber;
            return subscription.poll(assembler, limit);
        }

        @Override
        public void close() {
            CloseHelper.quietCloseAll(publication, subscription);
        }
    }
}
