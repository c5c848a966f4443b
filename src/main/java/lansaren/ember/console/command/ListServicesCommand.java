/*
 * Sends a service list request tagged with the current time as its correlation id; any arguments
 * are ignored.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.service.MutableServiceListRequest;

public class ListServicesCommand extends CliCommand {
    public ListServicesCommand (ConsoleContext context) {
        super ("list-services", context);
    }

    /**
     * Accepts and ignores every token, so "list-services x" still runs.
     */
    @Override
    public void                     apply (String [] args) throws CliParseException {
    }

    @Override
    public void                     execute () throws Exception {
        MutableServiceListRequest   request = new MutableServiceListRequest ();
        // The correlation id is the wall-clock time in milliseconds when execute runs.
        request.setCorrelationId (System.currentTimeMillis ());
        context.fill (request);
        context.sendRequest (request);
    }

    @Override
    public String                   getUsage () {
        return ("list-services");
    }
}
