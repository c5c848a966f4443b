// Stand-in for the TimeBase client library: told when a connection is lost and regained.
package lansaren.qsrv.hf.spi.conn;

public interface DisconnectEventListener {
    void onDisconnected();

    void onReconnected();
}
