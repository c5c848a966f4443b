// Stand-in for the framework message library: base of the mutable messages (copy, reuse, JSON text), driven by MessageLayout.
package lansaren.anvil.message;

import lansaren.anvil.util.AppendableEntryBuilder;

public abstract class MutableMessage {

    public MutableMessage copy() {
        MutableMessage result = MessageLayout.of(getClass()).create();
        result.copyFrom(this);
        return result;
    }

    /** Copies every field that the source has: same-class fields directly, others through its getters. */
    public void copyFrom(Object source) {
        MessageLayout.of(getClass()).copy(source, this);
    }

    public void reuse() {
        MessageLayout layout = MessageLayout.of(getClass());
        layout.copy(layout.prototype, this);
    }

    public void appendTo(AppendableEntryBuilder builder) {
        builder.append(toString());
    }

    /** JSON with the message name in "$type" first and the fields that are set. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(128);
        MessageLayout.of(getClass()).writeJson(this, out, true);
        return out.toString();
    }

    protected static String str(CharSequence value) {
        return value == null ? null : value.toString();
    }
}
