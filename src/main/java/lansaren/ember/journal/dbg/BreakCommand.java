/*
 * The debugger's break command, working in two steps: apply parses the arguments into fields, and
 * execute acts on them against the debugger. Any mix of -t, -s, -d and -o builds one breakpoint
 * that needs all the given conditions. -r removes one breakpoint by index or all of them, and -l
 * or no option lists them. apply resets the fields first, so each call reflects only its own
 * arguments, and execute must follow apply; execute always returns false.
 */
package lansaren.ember.journal.dbg;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

class BreakCommand extends DbgCommand {
    /**
     * Shared by all instances; -l has no argument name, so makeOption makes it a plain flag.
     */
    private static Options options = new Options()
            .addOption(makeOption("t", "timestamp", "timestamp", "Add breakpoint at timestamp specified in ISO-8601 format"))
            .addOption(makeOption("s", "source", "source_id", "Add breakpoint for messages from source"))
            .addOption(makeOption("d", "destination", "destination_id", "Add breakpoint for messages sent to destination"))
            .addOption(makeOption("o", "order", "order_id", "Add breakpoint for order messages"))
            .addOption(makeOption("l", "list", null, "List breakpoints"))
            .addOption(makeOption("r", "remove", "breakpoint", "Remove all breakpoints or breakpoint with specified index"));

    private List<BreakPoint> breakPoints = new ArrayList<>();
    /**
     * -1 marks that no index was given.
     */
    private int breakPointIndex = -1;
    private boolean deleteAll = false;

    public BreakCommand(OMSDebugger debugger) {
        super("break", "b", debugger);
    }

    @Override
    public void apply(String[] args) throws ParseException {
        breakPoints.clear();
        breakPointIndex = -1;
        deleteAll = false;

        CommandLine cmd = new DefaultParser().parse(options, args);
        if (cmd.hasOption("t")) {
            breakPoints.add(BreakPoint.createTimeBreakPoint(cmd.getOptionValue("t")));
        }

        if (cmd.hasOption("s")) {
            breakPoints.add(BreakPoint.createSourceBreakPoint(cmd.getOptionValue("s")));
        }

        if (cmd.hasOption("d")) {
            breakPoints.add(BreakPoint.createDestinationBreakPoint(cmd.getOptionValue("d")));
        }

        if (cmd.hasOption("o")) {
            breakPoints.add(BreakPoint.createOrderBreakPoint(cmd.getOptionValue("o")));
        }

        if (cmd.hasOption("r")) {
            // Removing cannot be combined with adding: "-o 5 -r 2" fails here.
            if (breakPoints.size() > 0) {
                throw new ParseException("Unexpected remove option");
            }

            String dOption = cmd.getOptionValue("r");
            // Case-insensitive, so "ALL" also clears everything; any other value must parse as an
            // int, or a ParseException follows.
            deleteAll = dOption.equalsIgnoreCase("all");

            if (!deleteAll) {
                breakPointIndex = parseInt(cmd.getOptionValue("r"), "Break point index");
            }
        }

        // -l is accepted only on its own; alone it does the same as giving no option.
        if (cmd.hasOption("l") && (breakPoints.size() > 0 || cmd.hasOption("r"))) {
            throw new ParseException("Unexpected list option");
        }

        // Positional arguments are not accepted by this command.
        if (cmd.getArgs().length > 0) {
            throw new ParseException("Unexpected parameter " + cmd.getArgs()[0]);
        }
    }

    @Override
    public boolean execute(PrintStream pw) throws Exception {
        if (this.breakPoints.size() > 0) {
            // A single condition is used as is; "-o 5 -s X" is wrapped into one AND breakpoint
            // that fires only when both match.
            BreakPoint breakPoint = this.breakPoints.size() == 1 ? this.breakPoints.get(0)
                    : BreakPoint.createAndBreakPoint(this.breakPoints);
            debugger.addBreakPoint(breakPoint);
            pw.print("Added breakpoint: ");
            pw.println(breakPoint);
        } else if (deleteAll) {
            debugger.clearBreakPoints();
            pw.println("All break points are cleared");
        } else if (breakPointIndex > 0) {
            BreakPoint bp = debugger.deleteBreakPoint(breakPointIndex);
            if (bp != null) {
                pw.print("Removed breakpoint: ");
                pw.println(bp);
            } else {
                pw.print("No breakpoint found with index: ");
                pw.println(breakPointIndex);
            }
        } else {
            List<BreakPoint> breakPoints = debugger.getBreakPoints();
            if (breakPoints.size() == 0) {
                pw.println("No breakpoints set");
            } else {
                pw.println("Breakpoints: ");
                for (BreakPoint bp : breakPoints) {
                    pw.print("\t");
                    pw.println(bp);
                }
            }
        }

        return false;
    }

    @Override
    public String getUsage() {
        return "(b | break) [([-o <order_id>] [-s <source_id>] [-d <destination_id>] [-t <timestamp>]) | -l | -r (<breakpoint_index> | all)]";
    }

    @Override
    public void printHelp(PrintStream ps) {
        String header = "Add, remove or list breakpoints";
        HelpFormatter formatter = new HelpFormatter();

        // Wraps the stream only to feed HelpFormatter, and flushes rather than closes, so the
        // caller's stream stays open.
        PrintWriter pw = new PrintWriter(ps);
        formatter.printHelp(pw, formatter.getWidth(), getUsage(), header, options, formatter.getLeftPadding(), formatter.getDescPadding(), null);
        pw.flush();
    }
}
