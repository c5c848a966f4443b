// Stand-in for the anvil utility library: prefixes counter names with "parent." (or "group.name.").
package lansaren.anvil.util.counter;

public final class ParentCounterFactory implements CounterFactory {

    private final String prefix;
    private final CounterFactory parent;

    public ParentCounterFactory(final String prefix, final CounterFactory parent) {
        this.prefix = prefix + '.';
        this.parent = parent;
    }

    public ParentCounterFactory(final String group, final String name, final CounterFactory parent) {
        this(group + '.' + name, parent);
    }

    @Override
    public Counter newCounter(final String name) {
        return parent.newCounter(prefix + name);
    }
}
