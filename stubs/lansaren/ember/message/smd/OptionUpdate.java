// Stand-in for the trading message library: option instrument update.
package lansaren.ember.message.smd;

public interface OptionUpdate extends InstrumentUpdate {
}
