// Stand-in for the central security master client: selects metadata records.
package lansaren.securitymaster.utils;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface Filter {
    boolean accept(InstrumentMessage record);
}
