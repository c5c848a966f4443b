// Stand-in for the order service's risk framework: the projections (risk.allowUndefined) whose orders may leave a key's value undefined.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.oms.position.Projection;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NullableProjections {

    private final Set<Projection> projections = new HashSet<>();

    public NullableProjections() {
        this(Collections.emptyList());
    }

    public NullableProjections(List<String> projections) {
        for (String projection : projections)
            this.projections.add(new Projection(projection));
    }

    public boolean isNullable(Projection projection) {
        return projections.contains(projection);
    }
}
