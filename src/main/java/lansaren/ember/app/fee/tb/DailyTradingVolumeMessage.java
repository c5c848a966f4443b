/*
 * Defines the timebase record for one day's trading volume from one source, using the inherited
 * symbol and timestamp. The volume-tracking provider sums these records over a 30-day window, and
 * the manual reporter writes them from a CSV file.
 */
package lansaren.ember.app.fee.tb;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.SchemaElement;
import lansaren.timebase.api.SchemaType;

@SchemaElement(name="lansaren.ember.app.fee.tb.DailyTradingVolumeMessage")
public class DailyTradingVolumeMessage extends InstrumentMessage {

    /**
     * Starts as NaN, so a record whose volume was never set carries NaN rather than zero.
     */
    private double              volume = Double.NaN;
    private long                sequenceNumber;

    public DailyTradingVolumeMessage() {
    }

    @SchemaType(isNullable = false)
    @SchemaElement(
        name = "Volume",
        description = "Combined daily trading volume from this source"
    )
    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    @SchemaElement(
        name = "Source Sequence Number",
        description = "Per-source sequence number"
    )
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public InstrumentMessage copyFrom(RecordInfo source) {
        super.copyFrom(source);

        // Volume and sequence number are copied only from another record of this type; from any
        // other source only the inherited fields are copied.
        if (source instanceof DailyTradingVolumeMessage) {
            DailyTradingVolumeMessage  other = (DailyTradingVolumeMessage) source;
            this.volume = other.volume;
            this.sequenceNumber = other.sequenceNumber;
        }
        return this;
    }

    /**
     * Returns a new empty record of this type rather than of the base class.
     */
    protected InstrumentMessage createInstance() {
        return new DailyTradingVolumeMessage ();
    }
}
