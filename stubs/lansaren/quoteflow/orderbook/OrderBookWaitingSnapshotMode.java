// Stand-in for the order book library: whether a book ignores updates until its first snapshot.
package lansaren.quoteflow.orderbook;

public enum OrderBookWaitingSnapshotMode {
    WAITING_FOR_SNAPSHOT, NOT_WAITING_FOR_SNAPSHOT
}
