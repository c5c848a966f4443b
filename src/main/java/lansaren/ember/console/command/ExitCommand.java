/*
 * Closes the console context and ends the JVM with status 0; it accepts no arguments.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;

public class ExitCommand extends CliCommand {
    public ExitCommand (ConsoleContext context) {
        super ("exit", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        if (args.length > 1)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
    }

    @Override
    public void             execute () {
        // The context is closed first because System.exit does not return.
        context.close ();
        System.exit (0);
    }

    @Override
    public String           getUsage () {
        return ("exit");
    }
}
