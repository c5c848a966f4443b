// Stand-in for the order service framework: the instruments known at start-up.
package lansaren.ember.service;

import lansaren.ember.message.smd.InstrumentUpdate;

import java.util.function.Consumer;

public interface InstrumentSnapshot {

    int size();

    void forEach(Consumer<InstrumentUpdate> consumer);
}
