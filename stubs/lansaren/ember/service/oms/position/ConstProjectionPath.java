// Stand-in for the order service's risk framework: an immutable projection path; its text is Key[value]/Key[value].
package lansaren.ember.service.oms.position;

public final class ConstProjectionPath implements ProjectionPath {

    private final Projection projection;
    private final String[] values;
    private final String text;

    public ConstProjectionPath(Projection projection, String... values) {
        if (values.length != projection.size())
            throw new IllegalArgumentException("Projection " + projection + " needs " + projection.size() + " values, got " + values.length);
        this.projection = projection;
        this.values = values.clone();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i > 0 ? "/" : "").append(projection.getProjectionKey(i).name()).append('[').append(values[i] == null ? "" : values[i]).append(']');
        this.text = sb.toString();
    }

    /** Parses path text; throws IllegalArgumentException on a malformed path or an unknown key. */
    public static ConstProjectionPath valueOf(String path) {
        final ProjectionPathParser parser = new ProjectionPathParser().parse(path, text -> new Projection(text.toString()));
        final String[] values = new String[parser.size()];
        for (int i = 0; i < values.length; i++) {
            final CharSequence value = parser.getProjectionValue(i);
            values[i] = value == null ? null : value.toString();
        }
        return new ConstProjectionPath(parser.getProjection(), values);
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    @Override
    public CharSequence getProjectionValue(int index) {
        return values[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstProjectionPath && text.equals(o.toString());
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
