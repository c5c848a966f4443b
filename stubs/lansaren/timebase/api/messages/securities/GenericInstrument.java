// Stand-in for the TimeBase API: an instrument definition of the security master.
package lansaren.timebase.api.messages.securities;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class GenericInstrument extends InstrumentMessage {
}
