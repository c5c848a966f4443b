// Stand-in for the trading message library: mutable equity instrument update.
package lansaren.ember.message.smd;

public class MutableEquityUpdate extends MutableInstrumentUpdate implements EquityUpdate {
}
