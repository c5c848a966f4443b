// Stand-in for the TimeBase client library: read view of a message keyed by time and symbol.
package lansaren.qsrv.hf.pub;

public interface InstrumentMessageInfo extends RecordInfo {
    long getTimeStampMs();

    CharSequence getSymbol();

    InstrumentType getInstrumentType();
}
