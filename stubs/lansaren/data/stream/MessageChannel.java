// Stand-in for the TimeBase client library: a channel messages are sent into.
package lansaren.data.stream;

public interface MessageChannel<T> {
    void send(T message);

    void close();
}
