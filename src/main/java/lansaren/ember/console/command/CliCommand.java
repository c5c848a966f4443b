/*
 * Base for console commands. Each command has a name and a shared ConsoleContext, turns its tokens
 * into fields in apply, and acts on those fields in execute.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;

public abstract class CliCommand {
    private String          name;
    protected ConsoleContext context;

    public CliCommand (String name, ConsoleContext context) {
        this.name = name;
        this.context = context;
    }

    public String           getName () {
        return (name);
    }

    protected ConsoleContext getContext () {
        return (context);
    }

    public abstract void    apply (String [] args) throws CliParseException;

    public abstract void    execute () throws Exception;

    public abstract String  getUsage ();

    /**
     * Returns true only when option sits exactly at optionIndex. The scan starts at 1 because
     * index 0 holds the command name, and the option found anywhere else throws. For example,
     * {cancel, X, -f} with index 1 throws, while {cancel, -f, X} returns true.
     */
    protected boolean       parseOptionAt (String [] args, String option, int optionIndex) throws CliParseException {
        for (int i = 1; i < args.length; i++) {
            if (i != optionIndex && args[i].equals (option))
                throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        }
        return (args.length > optionIndex && args [optionIndex].equals (option));
    }
}
