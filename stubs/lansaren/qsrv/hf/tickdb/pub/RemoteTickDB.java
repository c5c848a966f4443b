// Stand-in for the TimeBase client library: a database reached through a URL; topics are streams read live.
package lansaren.qsrv.hf.tickdb.pub;

public interface RemoteTickDB extends DXTickDB {
}
