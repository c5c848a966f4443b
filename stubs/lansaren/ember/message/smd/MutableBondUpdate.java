// Stand-in for the trading message library: mutable bond instrument update.
package lansaren.ember.message.smd;

public class MutableBondUpdate extends MutableInstrumentUpdate implements BondUpdate {
}
