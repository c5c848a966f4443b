// Stand-in for the order service's risk framework: a projection, the ordered keys (e.g. Account/Symbol) that positions and risk rows are kept by.
package lansaren.ember.service.oms.position;

import lansaren.ember.message.risk.ProjectionKey;

import java.util.Arrays;

public final class Projection {

    public static final Projection ROOT = new Projection();

    private final ProjectionKey[] keys;
    private final String text;

    public Projection(ProjectionKey... keys) {
        this.keys = keys.clone();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                sb.append('/');
            sb.append(keys[i].name());
            for (int j = 0; j < i; j++)
                if (keys[j] == keys[i])
                    throw new InvalidLimitConfigurationException("Duplicate projection key " + keys[i] + " in " + sb);
        }
        this.text = sb.toString();
    }

    public Projection(String text) {
        this(parse(text));
    }

    private static ProjectionKey[] parse(String text) {
        if (text.trim().isEmpty())
            return new ProjectionKey[0];
        final String[] names = text.split("/");
        final ProjectionKey[] keys = new ProjectionKey[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                keys[i] = ProjectionKey.valueOf(names[i].trim());
            } catch (IllegalArgumentException e) {
                throw new InvalidLimitConfigurationException("Unknown projection key \"" + names[i] + "\" in projection \"" + text + "\"");
            }
        }
        return keys;
    }

    public int size() {
        return keys.length;
    }

    public ProjectionKey getProjectionKey(int index) {
        return keys[index];
    }

    /** Positions are kept per instrument, so a position projection ends with Symbol. */
    public boolean isPositionProjection() {
        return keys.length > 0 && "Symbol".equals(keys[keys.length - 1].name());
    }

    public boolean isEquals(CharSequence projection) {
        return projection != null && text.contentEquals(projection);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Projection && Arrays.equals(keys, ((Projection) o).keys);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
