/*
 * Base for the debugger's commands, holding the long and short name each is known by and the
 * debugger it acts on. Subclasses parse in apply and act in execute. The helpers turn number-parse
 * failures into a ParseException that names the parameter, and build options that take a value
 * only when given an argument name.
 */
package lansaren.ember.journal.dbg;

import java.io.PrintStream;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

public abstract class DbgCommand {
    protected String name;
    protected String shortName;
    protected OMSDebugger debugger;

    DbgCommand(String name, String shortName, OMSDebugger debugger) {
        this.name = name;
        this.shortName = shortName;
        this.debugger = debugger;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public abstract void apply(String[] args) throws ParseException;

    public abstract boolean execute(PrintStream pw) throws Exception;

    public abstract String getUsage();

    public abstract void printHelp(PrintStream ps);

    protected static long parseLong(String value, String paramName) throws ParseException {
        try {
            // Signed values such as "-3" parse, so callers check ranges themselves; a value out of
            // range for long also ends in the ParseException.
            return Long.valueOf(value);
        } catch (NumberFormatException ex) {
            throw new ParseException(paramName + " parameter is not a number");
        }
    }

    protected static int parseInt(String value, String paramName) throws ParseException {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            throw new ParseException(paramName + " parameter is not a number");
        }
    }

    protected static Option makeOption(String opt, String longOpt, String argName, String description) {
        // The option takes a value exactly when an argument name is given.
        Option option = new Option(opt, longOpt, argName != null, description);
        if (argName != null) {
            option.setArgName(argName);
        }

        return option;
    }
}
