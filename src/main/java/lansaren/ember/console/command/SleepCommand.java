/*
 * Pauses the console thread for a given number of milliseconds, or one second by default.
 */
package lansaren.ember.console.command;

import lansaren.anvil.util.LangUtil;
import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;

import java.util.concurrent.TimeUnit;

public final class SleepCommand extends CliCommand {
    private long sleepInterval;

    public SleepCommand (ConsoleContext context) {
        super ("sleep", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        try {
            // The interval is read only when exactly one argument is given; with none or several,
            // it is 1000 ms. Non-numeric input throws, and a negative value parses here but
            // Thread.sleep rejects it.
            this.sleepInterval = args.length == 2 ? Long.parseLong ( args [1]) : TimeUnit.SECONDS.toMillis (1);
        } catch (NumberFormatException e) {
            throw new CliParseException ("Sleep interval must be number like: 12345");
        }
    }

    @Override
    public void             execute () {
        try {
            Thread.sleep (this.sleepInterval);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked because execute here declares no checked
            // exceptions.
            LangUtil.rethrowUnchecked (e);
        }
    }

    @Override
    public String           getUsage () {
        return ("sleep [<interval>] (1s is default)");
    }
}
