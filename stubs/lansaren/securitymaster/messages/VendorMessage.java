// Stand-in for the central security master client: a data vendor, named by its symbol.
package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class VendorMessage extends InstrumentMessage {
}
