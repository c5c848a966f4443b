// Stand-in for the TimeBase client library: how a loader writes.
package lansaren.qsrv.hf.tickdb.pub;

public class LoadingOptions {
    public enum WriteMode {
        /** Adds messages after the existing ones. */
        APPEND,
        /** Drops stored messages at or after the time of the first message sent, then appends. */
        TRUNCATE
    }

    public WriteMode writeMode = WriteMode.APPEND;

    public LoadingOptions() {
    }

    public LoadingOptions(WriteMode writeMode) {
        this.writeMode = writeMode;
    }
}
