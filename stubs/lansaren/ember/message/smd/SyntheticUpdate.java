// Stand-in for the trading message library: synthetic instrument update.
package lansaren.ember.message.smd;

public interface SyntheticUpdate extends InstrumentUpdate {
}
