// Stand-in for the TimeBase client library: kinds of instrument a message is about.
package lansaren.qsrv.hf.pub;

public enum InstrumentType {
    EQUITY, OPTION, FUTURE, BOND, FX, INDEX, ETF, CFD, SYNTHETIC, CUSTOM
}
