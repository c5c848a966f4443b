/*
 * Debugger command, entered as quit or q, that takes no arguments and exits the JVM with status 0
 * when executed.
 */
package lansaren.ember.journal.dbg;

import java.io.PrintStream;

import org.apache.commons.cli.ParseException;

class QuitCommand extends DbgCommand{
    public QuitCommand(OMSDebugger debugger){
        super("quit", "q", debugger);
    }

    @Override
    public void apply(final String[] args) throws ParseException{
        // Any argument is rejected with ParseException.
        if(args.length > 0)
            throw new ParseException("Unexpected quit command arguments");
    }

    @Override
    public boolean execute(final PrintStream pw) throws Exception{
        // Runtime.exit does not return normally, so the return below is never reached.
        Runtime.getRuntime().exit(0);
        return true;
    }

    @Override
    public String getUsage(){
        return "(q | quit)";
    }

    @Override
    public void printHelp(PrintStream ps){
        ps.print("usage: ");
        ps.println(getUsage());
        ps.println("Quit debugger");
    }
}
