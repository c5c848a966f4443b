// Stand-in for the trading message library: instrument type.
package lansaren.ember.message.smd;

public enum InstrumentType {
    EQUITY, ETF, BOND, INDEX, FX, OPTION, FUTURE, SYNTHETIC, CFD, CUSTOM
}
