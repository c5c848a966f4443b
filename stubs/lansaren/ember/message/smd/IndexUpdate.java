// Stand-in for the trading message library: index instrument update.
package lansaren.ember.message.smd;

public interface IndexUpdate extends InstrumentUpdate {
}
