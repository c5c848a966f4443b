// Stand-in for the trading message library: mutable cfd instrument update.
package lansaren.ember.message.smd;

public class MutableCfdUpdate extends MutableInstrumentUpdate implements CfdUpdate {
}
