/*
 * Help command: apply records which command, if any, was named, and execute prints either that
 * command's own help or the usage line of every registered command. The commands map is the
 * parser's own, so its registration order sets the listing order.
 */
package lansaren.ember.journal.dbg;

import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.cli.ParseException;

class HelpCommand extends DbgCommand {
    private final Map<String, DbgCommand> commands;
    private DbgCommand command = null;

    public HelpCommand(Map<String, DbgCommand> commands, OMSDebugger debugger) {
        super("help", "h", debugger);
        this.commands = commands;
    }

    @Override
    public void apply(String[] args) throws ParseException {
        // Reset first so that a plain help after "help list" lists everything again; an unmatched
        // name also leaves it null and falls back to the full list.
        command = null;
        if (args.length > 0) {
            String cmdName = args[0];
            for (DbgCommand cmd: commands.values()) {
                if (cmdName.equals(cmd.getName()) || cmdName.equals(cmd.getShortName())) {
                    command = cmd;
                    break;
                }
            }
        }
    }

    @Override
    public boolean execute(PrintStream pw) throws Exception {
        if (command != null) {
            command.printHelp(pw);
        } else {
            pw.println("Usage:");
            for (DbgCommand command : commands.values()) {
                pw.print("\t");
                pw.println(command.getUsage());
            }
        }

        return false;
    }

    @Override
    public String getUsage() {
        return "(h | help) [<command>]";
    }

    @Override
    public void printHelp(PrintStream ps) {
        ps.print("usage: ");
        ps.println(getUsage());
        ps.println("List commands or display command help");
    }
}
