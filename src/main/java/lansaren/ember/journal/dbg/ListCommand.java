/*
 * List command: apply turns the options into filters held in fields. execute hands this object, as
 * a predicate, to the debugger's order iteration, filtering each order through isSelected and
 * printing matches with a pause every page. The output stream and the running match count are
 * fields shared between execute and test, so execute must set them before iterating. After the
 * listing, a second iteration counts every match for the total line.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.op.EnrichedOrder;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.function.BiPredicate;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

class ListCommand extends DbgCommand implements BiPredicate<OMSDebugger.OMSOrder, Object> {
    /**
     * Number of printed orders per page; a prompt follows the 20th, 40th and so on.
     */
    private static int PAGE_SIZE = 20;
    private static Options options = new Options().
            addOption("a", "active", false, "Select from active orders only").
            addOption(makeOption("i", "instrument", "symbol", "Select orders with specified symbol")).
            addOption(makeOption("s", "source", "source_id", "Select orders with specified source ID")).
            addOption(makeOption("d", "destination", "destination_id", "Select orders with specified destination ID")).
            addOption(makeOption("e", "side", "side", "Show orders with specified side")).
            addOption(makeOption("o", "order", "order_id", "Show order by ID"));
    private int recordCounter = 0;
    private PrintStream pw;
    private boolean active = false;
    private String orderId = null;
    @Alphanumeric
    private long sourceId = 0, destinationId = 0;
    private String symbol = null;
    private Side side = null;

    public ListCommand(OMSDebugger debugger) {
        super("list", "l", debugger);
    }

    @Override
    public void apply(String[] args) throws ParseException {
        // Every filter is reset first; zero or null means that attribute is not filtered, so list
        // with no options matches every order the iteration visits.
        active = false;
        orderId = null;
        sourceId = 0;
        destinationId = 0;
        symbol = null;
        side = null;
        CommandLine cmd = new DefaultParser().parse(options, args);
        if (cmd.hasOption("a"))  {
            active = true;
        }
        if (cmd.hasOption("o")) {
            orderId = cmd.getOptionValue("o");
        }
        if (cmd.hasOption("s")) {
            sourceId = AlphanumericCodec.encode(cmd.getOptionValue("s"));
        }
        if (cmd.hasOption("d")) {
            destinationId = AlphanumericCodec.encode(cmd.getOptionValue("d"));
        }
        if (cmd.hasOption("i")) {
            symbol = cmd.getOptionValue("i");
        }
        if (cmd.hasOption("e")) {
            side = Side.valueOf(cmd.getOptionValue("e"));
        }
        if (cmd.getArgs().length > 0) {
            throw new ParseException("Unexpected parameter " + cmd.getArgs()[0]);
        }
    }

    @Override
    public boolean execute(PrintStream pw) throws Exception {
        this.pw = pw;
        recordCounter = 0;
        // Only the active flag and source id go to the iteration itself; the remaining filters,
        // and source again, are applied by isSelected in test.
        debugger.iterateOrders(active, sourceId, this);
        if (recordCounter == 0) {
            pw.println(active ? "No active orders found" : "No orders found");
        } else {
            pw.print("\nTotal number of orders found: ");
            // The total comes from a fresh count, so it covers all matches even when the user
            // stopped paging early.
            pw.println(getSelectedOrdersCount());
        }
        return false;
    }

    @Override
    public boolean test(OMSDebugger.OMSOrder order, Object o) {
        // Rejected orders neither print nor count, so the header appears just before the first
        // match.
        if (!isSelected(order)) {
            return false;
        }
        if (recordCounter == 0) {
            pw.println(active ? "Active orders: " : "Orders: ");
        }
        recordCounter++;
        pw.print("\t");
        pw.println(order);
        // Answering n returns true; any other answer, including an empty one, returns false, as
        // does every call that does not prompt.
        if (recordCounter % PAGE_SIZE == 0) {
            pw.println();
            String value = debugger.confirm("Next page y/n [y]: ");
            pw.println();
            return "n".equalsIgnoreCase(value);
        }
        return false;
    }

    private int getSelectedOrdersCount() {
        // A one-element array lets the lambda increment the count; the lambda always returns false
        // and never prompts.
        final int[] counter = {0};
        debugger.iterateOrders(active, sourceId, (o, c) -> {
            if (isSelected(o)) {
                counter[0]++;
            }
            return false;
        });
        return counter[0];
    }

    private boolean isSelected(EnrichedOrder order) {
        // Each set filter must match; for example, with -s set and -e unset, an order passes on
        // its source alone whatever its side. Order id and symbol compare as character sequences.
        if (orderId != null && !CharSequenceUtil.equals(order.getOrderId(), orderId)) {
            return false;
        }
        if (sourceId != 0 && sourceId != order.getSourceId()) {
            return false;
        }

        if (destinationId != 0 && destinationId != order.getDestinationId()) {
            return false;
        }

        if (side != null && side != order.getSide()) {
            return false;
        }

        if (symbol != null && !CharSequenceUtil.equals(order.getSymbol(), symbol)) {
            return false;
        }

        return true;
    }

    @Override
    public String getUsage() {
        return "(l | list) [-a] [-o <order_id>] [-s <source_id>] [-d <destination_id>] [-e <side>] [-i <symbol>]";
    }

    @Override
    public void printHelp(PrintStream ps) {
        String header = "List orders matching specified selection attributes";
        PrintWriter pw = new PrintWriter(ps);
        new HelpFormatter().printHelp(pw, HelpFormatter.DEFAULT_WIDTH, getUsage(), header, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
        pw.flush();
    }
}
