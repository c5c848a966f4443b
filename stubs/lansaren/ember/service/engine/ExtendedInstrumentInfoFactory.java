// Stand-in for the order service framework: plug-in that makes the engine's instrument records.
package lansaren.ember.service.engine;

import lansaren.ember.message.smd.InstrumentUpdate;

public interface ExtendedInstrumentInfoFactory<T extends EngineInstrumentInfo> {

    T create(InstrumentUpdate update);
}
