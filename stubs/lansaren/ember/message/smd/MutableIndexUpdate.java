// Stand-in for the trading message library: mutable index instrument update.
package lansaren.ember.message.smd;

public class MutableIndexUpdate extends MutableInstrumentUpdate implements IndexUpdate {
}
