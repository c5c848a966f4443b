// Stand-in for the order service framework: an instrument snapshot without instruments.
package lansaren.ember.service;

import lansaren.ember.message.smd.InstrumentUpdate;

import java.util.function.Consumer;

public final class EmptyInstrumentSnapshot implements InstrumentSnapshot {

    public static final EmptyInstrumentSnapshot INSTANCE = new EmptyInstrumentSnapshot();

    private EmptyInstrumentSnapshot() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void forEach(Consumer<InstrumentUpdate> consumer) {
    }
}
