// Stand-in for the util library: hash set of objects.
package lansaren.util.collections.generated;

import java.util.HashSet;

public class ObjectHashSet<T> extends HashSet<T> {
}
