// Stand-in for the trading message library: mutable synthetic instrument update.
package lansaren.ember.message.smd;

public class MutableSyntheticUpdate extends MutableInstrumentUpdate implements SyntheticUpdate {
}
