/*
 * Console command that removes named order attributes from the console context's properties, or
 * clears all of them after a confirmation when none are named; apply must run before execute,
 * because execute reads the names that apply stores.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;

public class UnsetCommand extends CliCommand {

    private String[] paramNames;

    public UnsetCommand(ConsoleContext context) {
        super("unset", context);
    }

    //unset [<attribute-name>] [<attribute-name>] [...]

    @Override
    public void apply(String[] args) throws CliParseException {
        // args[0] is the command word itself, so "unset a b" stores two names; the first name that
        // SetCommand does not support aborts with CliParseException.
        paramNames = new String[args.length - 1];

        for (int idx = 1; idx < args.length; idx++) {
            final String paramName = args[idx];
            if (!SetCommand.isSupportedAttribute(paramName)) {
                throw new CliParseException("Unknown order attribute: " + paramName);
            }
            paramNames[idx - 1] = paramName;
        }
    }

    @Override
    public void execute() {

        if (paramNames.length == 0) {
            context.printProperties();
            if (context.confirm("Clear all these properties?", null)) {
                context.clearProperties();
            }
        } else {
            for (String paramName : paramNames) {
                context.removeProperty(paramName);
            }
        }
    }

    @Override
    public String getUsage() {
        return "unset [<attribute_name>] [<attribute_name>]";
    }
}
