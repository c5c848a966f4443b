// Stand-in for the trading message library: mutable custom instrument update.
package lansaren.ember.message.smd;

public class MutableCustomInstrumentUpdate extends MutableInstrumentUpdate implements CustomInstrumentUpdate {
}
