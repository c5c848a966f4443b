// Stand-in for the trading message library: mutable option instrument update.
package lansaren.ember.message.smd;

public class MutableOptionUpdate extends MutableInstrumentUpdate implements OptionUpdate {
}
