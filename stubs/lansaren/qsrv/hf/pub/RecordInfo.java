// Stand-in for the TimeBase client library: a record that can be copied into another.
package lansaren.qsrv.hf.pub;

public interface RecordInfo {
}
