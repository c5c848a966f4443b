// Stand-in for the trading message library: equity instrument update.
package lansaren.ember.message.smd;

public interface EquityUpdate extends InstrumentUpdate {
}
