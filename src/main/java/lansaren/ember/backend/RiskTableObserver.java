/*
 * Keeps a sorted snapshot of risk limits for each configured projection and lets callers read or
 * refresh it. At construction, one `Table` is built for each `RiskTableDefinition`. Each table
 * asks the `RiskManager` to visit its projection, turns every callback into a row of strings and
 * sorts the rows. `visit` hands a table's column names and current rows to a `Visitor`.
 * `onUpdate(RiskUpdateRequest)` rebuilds only the table named in the request. Update responses are
 * passed on to every registered `Listener`.
 */
package lansaren.ember.backend;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.StringUtil;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.util.collections.generated.ObjectList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

public class RiskTableObserver {

    /**
     * Receives a table's projection, its column names and its rows. The rows are the array
     * published by the most recent `update`.
     */
    public interface Visitor {

        void onVisit(Projection projection, String[] keys, String[][] rows);
    }

    public interface Listener {

        void onUpdateResponse(RiskUpdateResponse response);
    }

    private final List<RiskTableDefinition> definitions;
    private final RiskManager manager;
    /**
     * Holds one table per definition, in list order. The array is filled once in the constructor
     * and never grows.
     */
    private final Table[] tables;
    /**
     * Copy-on-write array. `volatile` lets `onUpdate` iterate a fully built array without taking
     * the lock that writers use.
     */
    private volatile Listener[] listeners;

    /**
     * Building the tables calls `manager.visit` for every projection, so the manager must already
     * be able to answer when this constructor runs.
     */
    public RiskTableObserver(List<RiskTableDefinition> definitions, RiskManager manager) {
        this.listeners = new Listener[0];
        this.definitions = definitions;
        this.manager = manager;
        this.tables = createTables(definitions, manager);
    }

    public List<RiskTableDefinition> getDefinitions() {
        return definitions;
    }

    public void visit(String projection, Visitor visitor) {
        findTable(projection).visit(visitor);
    }

    /**
     * A projection with no matching table throws `IllegalArgumentException` from `findTable`, and
     * no table is refreshed.
     */
    public void onUpdate(RiskUpdateRequest request) {
        CharSequence projection = request.getProjection();
        findTable(projection).update(manager);
    }

    public void onUpdate(RiskUpdateResponse response) {
        // Iterates the array read at loop start, so a listener added during delivery first
        // receives the next response.
        for (Listener listener : this.listeners) {
            listener.onUpdateResponse(response);
        }
    }

    /**
     * Writers are serialised so that two concurrent adds cannot both copy the same old array and
     * lose one listener. For example, with 2 listeners, a copy of length 3 is made and the new one
     * goes at index 2.
     */
    public synchronized void addListener(Listener listener) {
        Objects.requireNonNull(listener);

        Listener[] listeners = this.listeners;
        int length = listeners.length;

        Listener[] newListeners = Arrays.copyOf(listeners, length + 1);
        newListeners[length] = listener;
        this.listeners = newListeners;
    }

    /**
     * Linear search in definition order. If two definitions share a projection, the first one is
     * always returned.
     */
    private Table findTable(CharSequence projection) {
        for (Table table : tables) {
            if (table.projection.isEquals(projection)) {
                return table;
            }
        }

        throw new IllegalArgumentException("Can't find risk table by projection: " + projection);
    }

    private static Table[] createTables(List<RiskTableDefinition> definitions, RiskManager manager) {
        int size = definitions.size();
        Table[] tables = new Table[size];
        for (int i = 0; i < size; i++) {
            RiskTableDefinition definition = definitions.get(i);
            tables[i] = new Table(definition, manager);
        }
        return tables;
    }

    private static final class Table implements BiConsumer<ObjectList<RiskCondition>, ObjectList<RiskLimit>> {
        /**
         * Compares cell by cell over `row1`'s length and stops at the first difference. For
         * example, `["A","X"]` and `["A","Y"]` tie on column 0, so column 1 decides.
         */
        protected static final Comparator<String[]> ROW_LEXICOGRAPHIC_COMPARATOR = (row1, row2) -> {
            int result = 0;
            for (int i = 0; i < row1.length && result == 0; i++) {
                result = CharSequenceUtil.compare(row1[i], row2[i], false);
            }
            return result;
        };

        @Nonnull
        private final Projection projection;
        private final String[] keys;
        /**
         * Scratch buffer reused by every `update`. It is cleared first, so rows from an earlier
         * refresh never leak into the next one.
         */
        private final List<String[]> newTable = new ArrayList<>();
        /**
         * A new array is assigned on each update. A visitor holding an older array therefore keeps
         * a stable snapshot.
         */
        private volatile String[][] rows;

        public Table(RiskTableDefinition definition, RiskManager manager) {
            this.projection = definition.getProjection();
            this.keys = buildKeys(definition);
            update(manager);
        }

        public void visit(Visitor visitor) {
            visitor.onVisit(projection, keys, rows);
        }

        public void update(RiskManager manager) {
            newTable.clear();
            // The manager calls `accept` once per row, and each call appends to `newTable` before
            // sorting begins.
            manager.visit(projection, this);
            newTable.sort(ROW_LEXICOGRAPHIC_COMPARATOR);

            // The array size equals the list size, so `toArray` fills it with the row arrays
            // themselves. Each row keeps the width built in `accept`.
            rows = newTable.toArray(new String[newTable.size()][keys.length]);
        }

        @Override
        public void accept(ObjectList<RiskCondition> conditions, ObjectList<RiskLimit> limits) {
            int conditionCount = conditions.size();
            int limitCount = limits.size();

            String[] row = new String[conditionCount + limitCount];

            int index = 0;
            for (int i = 0; i < conditionCount; i++) {
                RiskCondition condition = conditions.getObjectNoRangeCheck(i);
                CharSequence value = condition.getValue();
                row[index++] = StringUtil.toString(value);
            }

            for (int i = 0; i < limitCount; i++) {
                RiskLimit limit = limits.getObjectNoRangeCheck(i);
                CharSequence value = limit.getValue();
                row[index++] = StringUtil.toString(value);
            }

            newTable.add(row);
        }

        /**
         * Column names are the projection key names followed by the definition's limit names. This
         * matches the cell order used in `accept`.
         */
        private static String[] buildKeys(RiskTableDefinition definition) {
            Projection projection = definition.getProjection();
            List<String> limits = definition.getLimitNames();

            ArrayList<String> keys = new ArrayList<>();
            for (int i = 0; i < projection.size(); i++) {
                ProjectionKey key = projection.getProjectionKey(i);
                keys.add(key.name());
            }
            keys.addAll(limits);

            return keys.toArray(new String[0]);
        }
    }
}
