// Stand-in for the TimeBase client library: a connection that reports its loss to listeners.
package lansaren.qsrv.hf.spi.conn;

public interface Disconnectable {
    void addDisconnectEventListener(DisconnectEventListener listener);
}
