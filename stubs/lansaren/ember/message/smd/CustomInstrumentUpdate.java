// Stand-in for the trading message library: custom instrument update.
package lansaren.ember.message.smd;

public interface CustomInstrumentUpdate extends InstrumentUpdate {
}
