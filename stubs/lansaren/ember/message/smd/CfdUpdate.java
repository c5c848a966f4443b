// Stand-in for the trading message library: cfd instrument update.
package lansaren.ember.message.smd;

public interface CfdUpdate extends InstrumentUpdate {
}
