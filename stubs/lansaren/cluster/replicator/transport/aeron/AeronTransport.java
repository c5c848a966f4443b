// Stand-in for the cluster library: the replication channels of a node; replication between machines is not rebuilt.
package lansaren.cluster.replicator.transport.aeron;

import io.aeron.Aeron;

public final class AeronTransport {

    private final Aeron aeron;
    private final String inputChannel;
    private final int inputStream;
    private final String outputChannel;
    private final int outputStream;

    public AeronTransport(Aeron aeron, String inputChannel, int inputStream, String outputChannel, int outputStream) {
        this.aeron = aeron;
        this.inputChannel = inputChannel;
        this.inputStream = inputStream;
        this.outputChannel = outputChannel;
        this.outputStream = outputStream;
    }

    @Override
    public String toString() {
        return "in " + inputChannel + ':' + inputStream + ", out " + outputChannel + ':' + outputStream +
            (aeron == null ? " (no Aeron client)" : "");
    }
}
