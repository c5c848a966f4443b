/*
 * Supplies a drop copy plug-in that appends each event it receives to the file set through
 * setFile, which is settings.file in the config. create passes the current path to a new
 * FileDropCopy. open must run before any event arrives, because it opens the writer in append
 * mode. Every handler then calls write, which prints the event as one line and flushes.
 */
package lansaren.ember.app;

import lansaren.ember.message.trade.*;
import lansaren.ember.service.ServiceFactory;
import lansaren.ember.service.dropcopy.DropCopy;
import lansaren.ember.service.dropcopy.DropCopyContext;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/** Drop copy plug-in (tests and README): appends each event it gets as a JSON line to settings.file. */
public class FileDropCopyFactory implements ServiceFactory<DropCopy, DropCopyContext> {

    /**
     * Read on each create call, so it must be set before create.
     */
    private String file;

    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public DropCopy create(DropCopyContext context) {
        // The context is not used; only the file path reaches the plug-in.
        return new FileDropCopy(file);
    }

    private static final class FileDropCopy implements DropCopy {
        private final String file;
        /**
         * Null until open succeeds; close skips it in that case.
         */
        private PrintWriter out;

        FileDropCopy(String file) {
            this.file = file;
        }

        @Override
        public void open() {
            try {
                // FileWriter with append=true makes a restarted process add to the existing file
                // instead of truncating it, which the drop copy test relies on to count lines over
                // two runs.
                out = new PrintWriter(new FileWriter(file, true));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            if (out != null)
                out.close();
        }

        private void write(OrderEvent event) {
            // println uses the event's toString; in the drop copy test that line carries JSON
            // fields such as orderId. Flushing after each event lets another process read whole
            // lines without waiting for close.
            out.println(event);
            out.flush();
        }

        @Override
        public void onOrderCancelEvent(OrderCancelEvent event) {
            // Every handler passes its event on unchanged; no event type is skipped here.
            write(event);
        }

        @Override
        public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
            write(event);
        }

        @Override
        public void onOrderNewEvent(OrderNewEvent event) {
            write(event);
        }

        @Override
        public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
            write(event);
        }

        @Override
        public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
            write(event);
        }

        @Override
        public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
            write(event);
        }

        @Override
        public void onOrderRejectEvent(OrderRejectEvent event) {
            write(event);
        }

        @Override
        public void onOrderReplaceEvent(OrderReplaceEvent event) {
            write(event);
        }

        @Override
        public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
            write(event);
        }

        @Override
        public void onOrderRestateEvent(OrderRestateEvent event) {
            write(event);
        }

        @Override
        public void onOrderStatusEvent(OrderStatusEvent event) {
            write(event);
        }

        @Override
        public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
            write(event);
        }

        @Override
        public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
            write(event);
        }

        @Override
        public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
            write(event);
        }
    }
}
