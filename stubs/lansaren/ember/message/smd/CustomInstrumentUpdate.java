// Stand-in for the trading message library: custominstrument instrument update.
package lansaren.ember.message.smd;

public interface CustomInstrumentUpdate extends InstrumentUpdate {
}
