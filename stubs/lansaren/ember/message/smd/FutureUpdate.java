// Stand-in for the trading message library: future instrument update.
package lansaren.ember.message.smd;

public interface FutureUpdate extends InstrumentUpdate {
}
