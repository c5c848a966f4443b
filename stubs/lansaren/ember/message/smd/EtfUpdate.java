// Stand-in for the trading message library: etf instrument update.
package lansaren.ember.message.smd;

public interface EtfUpdate extends InstrumentUpdate {
}
