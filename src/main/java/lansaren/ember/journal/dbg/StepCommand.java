/*
 * Debugger command, s or step, that lets reading continue for a number of messages. It does this
 * by installing a step breakpoint at the current step counter plus the count, which defaults to 1.
 */
package lansaren.ember.journal.dbg;

import java.io.PrintStream;

import org.apache.commons.cli.ParseException;

class StepCommand extends DbgCommand{
    private long    numberOfSteps = 1;

    public StepCommand(OMSDebugger debugger){
        super("step", "s", debugger);
    }

    @Override
    public void apply(final String[] args) throws ParseException{
        // Reset on each parse so a count from an earlier step command does not carry over to a
        // bare step.
        numberOfSteps = 1;

        if(args.length > 0) {
            if(args.length > 1)
                throw new ParseException("Only single step parameter is expected");
            numberOfSteps = parseLong(args[0], "Number of steps");
            if(numberOfSteps <= 0)
                throw new ParseException("Number of steps must be greater than 0");
        }
    }

    @Override
    public boolean execute(final PrintStream pw) throws Exception{
        // For example, at step 10 the command s 5 sets a breakpoint at step 15.
        debugger.setStepBreakPoints(BreakPoint.createStepBreakPoint(debugger.getStepCounter() + numberOfSteps));
        return true;
    }

    @Override
    public String getUsage(){
        return "(s | step) [<number_of_steps>]";
    }

    @Override
    public void printHelp(PrintStream ps){
        ps.print("usage: ");
        ps.println(getUsage());
        ps.println("Read next message or specified number of messages");
    }
}
