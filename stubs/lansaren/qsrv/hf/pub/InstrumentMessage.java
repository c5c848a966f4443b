// Stand-in for the TimeBase client library: base class of every stored message.
package lansaren.qsrv.hf.pub;

import lansaren.qsrv.hf.tickdb.impl.MessageCodec;

public class InstrumentMessage implements InstrumentMessageInfo {
    private long timeStampMs = Long.MIN_VALUE;
    private CharSequence symbol;
    private InstrumentType instrumentType;

    @Override
    public long getTimeStampMs() {
        return timeStampMs;
    }

    public void setTimeStampMs(long timeStampMs) {
        this.timeStampMs = timeStampMs;
    }

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    public int compareTime(InstrumentMessage other) {
        return Long.compare(timeStampMs, other.timeStampMs);
    }

    public InstrumentMessage copyFrom(RecordInfo source) {
        if (source instanceof InstrumentMessageInfo) {
            InstrumentMessageInfo info = (InstrumentMessageInfo) source;
            timeStampMs = info.getTimeStampMs();
            symbol = info.getSymbol() == null ? null : info.getSymbol().toString();
            instrumentType = info.getInstrumentType();
        }
        return this;
    }

    @Override
    public String toString() {
        return MessageCodec.encode(this);
    }
}
