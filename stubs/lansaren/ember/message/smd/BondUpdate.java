// Stand-in for the trading message library: bond instrument update.
package lansaren.ember.message.smd;

public interface BondUpdate extends InstrumentUpdate {
}
