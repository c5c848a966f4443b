// Stand-in for the trading message library: mutable custominstrument instrument update.
package lansaren.ember.message.smd;

public class MutableCustomInstrumentUpdate extends MutableInstrumentUpdate implements CustomInstrumentUpdate {
}
