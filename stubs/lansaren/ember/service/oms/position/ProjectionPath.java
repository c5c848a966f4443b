// Stand-in for the order service's risk framework: a path in a projection, e.g. Account[A1]/Symbol[BTCUSD]; a null value is undefined.
package lansaren.ember.service.oms.position;

import lansaren.anvil.util.AsciiStringBuilder;

public interface ProjectionPath {

    Projection getProjection();

    CharSequence getProjectionValue(int index);

    default int size() {
        return getProjection().size();
    }

    default CharSequence getLastProjectionValue() {
        return size() == 0 ? null : getProjectionValue(size() - 1);
    }

    default void appendPath(AsciiStringBuilder builder) {
        for (int i = 0; i < size(); i++) {
            if (i > 0)
                builder.append('/');
            builder.append(getProjection().getProjectionKey(i).name()).append('[');
            final CharSequence value = getProjectionValue(i);
            if (value != null)
                builder.append(value);
            builder.append(']');
        }
    }

    /** True when every value defined in this path equals the other path's value for the same key. */
    default boolean matches(ProjectionPath other) {
        for (int i = 0; i < size(); i++) {
            final CharSequence value = getProjectionValue(i);
            if (value == null)
                continue;
            final CharSequence actual = other.getProjection() == getProjection() ? other.getProjectionValue(i) : valueOf(other, getProjection().getProjectionKey(i).name());
            if (actual == null || !value.toString().contentEquals(actual))
                return false;
        }
        return true;
    }

    static CharSequence valueOf(ProjectionPath path, String key) {
        for (int i = 0; i < path.size(); i++)
            if (path.getProjection().getProjectionKey(i).name().equals(key))
                return path.getProjectionValue(i);
        return null;
    }
}
