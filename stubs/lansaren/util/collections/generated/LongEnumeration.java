// Stand-in for the util library: enumeration of primitive longs.
package lansaren.util.collections.generated;

public interface LongEnumeration {

    boolean hasMoreElements();

    long nextLongElement();
}
