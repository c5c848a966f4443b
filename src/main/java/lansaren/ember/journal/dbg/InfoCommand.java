/*
 * Info command: apply parses the -s and -o options into a source and an order id. execute then
 * either looks that order up through the debugger or, with no options, asks the debugger to print
 * information about the current step. The source id is stored in its encoded long form and decoded
 * again only for the not-found message.
 */
package lansaren.ember.journal.dbg;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

class InfoCommand extends DbgCommand {
    private static Options options = new Options().
            addOption(makeOption("s", "source", "source_id", "Source ID")).
            addOption(makeOption("o", "order", "order_id", "Order ID"));
    private String orderId = null;
    @Alphanumeric
    private long sourceId = 0;

    public InfoCommand(OMSDebugger debugger) {
        super("info", "i", debugger);
    }

    @Override
    public void apply(String[] args) throws ParseException {
        // Cleared before parsing so that a failed or option-free call never reuses the previous
        // order.
        orderId = null;
        sourceId = 0;
        CommandLine cmd = new DefaultParser().parse(options, args);
        // The two options must come together: giving only one of them throws, and giving neither
        // selects the last-message report.
        if (cmd.hasOption("o") != cmd.hasOption("s")) {
            throw new ParseException("Please specify source and order ID");
        }

        if (cmd.hasOption("s")) {
            sourceId = AlphanumericCodec.encode(cmd.getOptionValue("s"));
        }
        if (cmd.hasOption("o")) {
            orderId = cmd.getOptionValue("o");
        }
        // Positional words are rejected, so info abc fails with Unexpected parameter abc.
        if (cmd.getArgs().length > 0) {
            throw new ParseException("Unexpected parameter " + cmd.getArgs()[0]);
        }
    }

    @Override
    public boolean execute(PrintStream pw) throws Exception {
        // orderId is only non-null when sourceId was also set, so the lookup has both keys.
        if (orderId != null) {
            OMSDebugger.OMSOrder order = debugger.getOrder(sourceId, orderId);
            if (order != null) {
                pw.print("Order: ");
                pw.println(order);
            } else {
                pw.print("Cannot find order with source ID ");
                pw.print(AlphanumericCodec.decode(sourceId));
                pw.print(" and order ID ");
                pw.println(orderId);
            }
        } else {
            debugger.printStepInfo(null);
        }
        return false;
    }

    @Override
    public String getUsage() {
        return "(i | info) [-s <source_id> -o <order_id>]";
    }

    @Override
    public void printHelp(PrintStream ps) {
        String header = "Display information about specified order or the last message";
        PrintWriter pw = new PrintWriter(ps);
        new HelpFormatter().printHelp(pw, HelpFormatter.DEFAULT_WIDTH, getUsage(), header, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
        pw.flush();
    }
}
