// Stand-in for the trading message library: mutable future instrument update.
package lansaren.ember.message.smd;

public class MutableFutureUpdate extends MutableInstrumentUpdate implements FutureUpdate {
}
