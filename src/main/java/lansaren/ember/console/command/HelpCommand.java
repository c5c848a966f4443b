/*
 * Prints usage lines: for one command when its name is a key in the shared map, otherwise for
 * every command in the map's iteration order.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.ConsoleContext;

import java.util.Map;

public class HelpCommand extends CliCommand {
    private Map <String, CliCommand>    commands;
    private CliCommand                  command;

    public HelpCommand (Map <String, CliCommand> commands, ConsoleContext context) {
        super ("help", context);
        this.commands = commands;
    }

    @Override
    public void            apply (String [] args) {
        // An unknown name gets null from the map, so execute lists every command instead of
        // reporting an error. Tokens after the first are ignored.
        command = args.length > 1 ? commands.get (args [1]) : null;
    }

    @Override
    public void            execute () {
        if (command != null) {
            context.println ("Usage:");
            context.println ("\t" + command.getUsage ());
        } else {
            context.println ("Usage:");
            for (CliCommand command : commands.values ()) {
                context.println ("\t" + command.getUsage ());
            }
        }
    }

    @Override
    public String           getUsage () {
        return ("help [<command>]");
    }

}
