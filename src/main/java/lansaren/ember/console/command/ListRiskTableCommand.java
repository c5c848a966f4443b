/*
 * Sends a risk table snapshot request for the single projection given as the argument; the context
 * fills the rest.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.risk.MutableRiskTableSnapshotRequest;

public class ListRiskTableCommand extends CliCommand {

    private String projection;

    public ListRiskTableCommand (ConsoleContext context) {
        super ("list-risk-table", context);
    }

    @Override
    public void apply (String [] args) throws CliParseException {
        // Exactly one argument is required; giving none or several throws with an example of the
        // expected form.
        if (args.length != 2)
            throw new CliParseException ("Need risk projection as single argument (e.g. 'Account/Symbol') ");

        projection = args [1];
    }

    @Override
    public void execute () throws Exception {
        MutableRiskTableSnapshotRequest request = new MutableRiskTableSnapshotRequest ();
        // The id is RISKTAB# plus the current milliseconds, so at 1000 ms it is RISKTAB#1000. Two
        // runs in the same millisecond share the id.
        request.setRequestId ("RISKTAB#" + System.currentTimeMillis ());
        request.setProjection (projection);
        context.fill (request);
        context.sendRequest (request);
    }

    @Override
    public String getUsage () {
        return ("list-risk-table <projection>");
    }
}
