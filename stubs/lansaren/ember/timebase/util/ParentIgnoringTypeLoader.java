// Stand-in for the server's TimeBase helpers: loads the class a type name names and no other.
package lansaren.ember.timebase.util;

import lansaren.qsrv.hf.pub.TypeLoader;

/**
 * Type names are class names, or simple names of the TimeBase message classes. A type with no
 * class is not replaced by a parent type: the cursor delivers it raw.
 */
public final class ParentIgnoringTypeLoader implements TypeLoader {
    public static final ParentIgnoringTypeLoader INSTANCE = new ParentIgnoringTypeLoader();
    private static final String[] PACKAGES = {
        "", "lansaren.timebase.api.messages.universal.", "lansaren.timebase.api.messages.",
        "lansaren.timebase.api.messages.securities.", "lansaren.timebase.api.messages.currency."
    };

    private ParentIgnoringTypeLoader() {
    }

    @Override
    public Class<?> load(String typeName) {
        for (String pkg : PACKAGES) {
            if (pkg.isEmpty() != typeName.contains(".")) {
                continue;
            }
            try {
                return Class.forName(pkg + typeName);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }
}
