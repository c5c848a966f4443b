// Stand-in for the trading message library: mutable etf instrument update.
package lansaren.ember.message.smd;

public class MutableEtfUpdate extends MutableInstrumentUpdate implements EtfUpdate {
}
