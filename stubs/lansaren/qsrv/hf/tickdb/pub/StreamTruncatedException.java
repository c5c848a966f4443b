// Stand-in for the TimeBase client library: a stream was truncated or rewritten under a cursor.
package lansaren.qsrv.hf.tickdb.pub;

public class StreamTruncatedException extends RuntimeException {
    public StreamTruncatedException(String message) {
        super(message);
    }
}
