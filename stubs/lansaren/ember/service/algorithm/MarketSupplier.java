// Stand-in for the server's algorithm framework: market data polled on the algorithm's thread.
package lansaren.ember.service.algorithm;

import lansaren.anvil.util.Disposable;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.function.Consumer;

public interface MarketSupplier extends Disposable {
    /** Gives the messages available now to the consumer and returns their count. */
    int poll(Consumer<InstrumentMessage> consumer);
}
