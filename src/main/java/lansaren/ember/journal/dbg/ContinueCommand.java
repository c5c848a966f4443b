/*
 * The debugger's continue command: apply parses optional breakpoint options and an optional step
 * count into a list, and execute hands that list to the debugger as step breakpoints and returns
 * true. Each option becomes its own breakpoint, unlike the break command, which combines them.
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

class ContinueCommand extends DbgCommand {
    private static Options options = new Options()
        .addOption(makeOption("t", "timestamp", "timestamp", "Break at timestamp specified in ISO-8601 format"))
        .addOption(makeOption("s", "source", "source_id", "Break for message from source"))
        .addOption(makeOption("d", "destination", "destination_id", "Break for message sent to destination"))
        .addOption(makeOption("o", "order", "order_id", "Break for order message"));

    /**
     * Reused between calls; apply clears it before parsing.
     */
    private List<BreakPoint> breakPoints = new ArrayList<>();

    public ContinueCommand(OMSDebugger debugger) {
        super("continue", "c", debugger);
    }

    @Override
    public void apply(String[] args) throws ParseException {
        breakPoints.clear();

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

        String[] cmdArgs = cmd.getArgs();
         if (cmdArgs.length > 0) {
            // At most one positional argument, the number of steps.
            if (cmdArgs.length > 1) {
                throw new ParseException("Only single number of steps parameter is expected");
            }

            long numberOfSteps = parseLong(cmdArgs[0], "Number of steps");
            // Zero or a negative count is rejected, since it would not move forward.
            if (numberOfSteps <= 0) {
                throw new ParseException("Number of steps must be greater than 0");
            }

            // The step is made absolute from the counter at parse time: with the counter at 120,
            // "c 5" stops at step 125.
            breakPoints.add(BreakPoint.createStepBreakPoint(debugger.getStepCounter() + numberOfSteps));
        }
    }

    @Override
    public boolean execute(PrintStream pw) throws Exception {
        // The array is a fresh copy, so the next apply's clear does not change what the debugger
        // holds; with no options, an empty array is passed.
        debugger.setStepBreakPoints(breakPoints.toArray(new BreakPoint[0]));
        return true;
    }

    @Override
    public String getUsage() {
        return "(c | continue) [-o <order_id>] [-s <source_id>] [-d <destination_id>] [-t <timestamp>] [<number_of_steps>]";
    }

    @Override
    public void printHelp(PrintStream ps) {
        String header = "Continue reading messages until the next breakpoint";
        HelpFormatter formatter = new HelpFormatter();

        PrintWriter pw = new PrintWriter(ps);
        formatter.printHelp(pw, formatter.getWidth(), getUsage(), header, options, formatter.getLeftPadding(), formatter.getDescPadding(), null);
        pw.flush();
    }
}
