// Stand-in for the TimeBase client library: maps a stored type name to the class a cursor builds.
package lansaren.qsrv.hf.pub;

public interface TypeLoader {
    /** Returns null when no class serves the type; the cursor then delivers a RawMessage. */
    Class<?> load(String typeName);
}
