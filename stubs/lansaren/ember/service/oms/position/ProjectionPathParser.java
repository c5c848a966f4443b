// Stand-in for the order service's risk framework: a reusable parser of path text Key[value]/Key[value] into a path of a known projection.
package lansaren.ember.service.oms.position;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ProjectionPathParser implements ProjectionPath {

    private final List<String> values = new ArrayList<>();
    private Projection projection;

    /** Parses the path; lookup turns the projection text (e.g. "Account/Symbol") into a projection, null when unknown. */
    public ProjectionPathParser parse(CharSequence path, Function<CharSequence, Projection> lookup) {
        values.clear();
        final String text = path == null ? "" : path.toString().trim();
        final StringBuilder keys = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            final int open = text.indexOf('[', start);
            final int close = open < 0 ? -1 : text.indexOf(']', open);
            if (open <= start || close < 0)
                throw new IllegalArgumentException("Invalid projection path \"" + text + "\": expected Key[value]/Key[value]");
            if (keys.length() > 0)
                keys.append('/');
            keys.append(text, start, open);
            values.add(close == open + 1 ? null : text.substring(open + 1, close));
            start = close + 1;
            if (start < text.length()) {
                if (text.charAt(start) != '/' || start == text.length() - 1)
                    throw new IllegalArgumentException("Invalid projection path \"" + text + "\": expected '/' at " + start);
                start++;
            }
        }
        final Projection result = lookup.apply(keys.toString());
        if (result == null)
            throw new IllegalArgumentException("Unknown projection \"" + keys + "\" in path \"" + text + "\"");
        projection = result;
        return this;
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    @Override
    public CharSequence getProjectionValue(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++)
            sb.append(i > 0 ? "/" : "").append(projection.getProjectionKey(i).name()).append('[').append(values.get(i) == null ? "" : values.get(i)).append(']');
        return sb.toString();
    }
}
