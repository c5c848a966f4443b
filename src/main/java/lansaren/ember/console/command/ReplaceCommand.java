/*
 * Sends an order replace request that links a new order id to an existing one. apply reads an
 * optional -f flag, the original id and the new id. execute resolves the original id from the
 * argument, the originalOrderId property or the last request, fails if none is found, and then
 * derives the new id.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;

public class ReplaceCommand extends CliCommand {
    private CharSequence            originalOrderId;
    private String                  orderId;
    private boolean                 force;

    public ReplaceCommand (ConsoleContext context) {
        super ("replace", context);
    }

    @Override
    public void                     apply (String [] args) throws CliParseException {
        force = parseOptionAt (args, "-f", 1);
        if (args.length > 4 || args.length == 4 && !force)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        int argIndex = force ? 2 : 1;
        originalOrderId = args.length > argIndex ? args [argIndex] : null;
        orderId = args.length > ++argIndex ? args [argIndex] : null;
    }

    @Override
    public void                     execute () throws Exception {
        if (originalOrderId == null)
            originalOrderId = context.getProperty ("originalOrderId");
        if (originalOrderId == null && context.getLastRequest () != null)
            originalOrderId = context.getLastRequest ().getOrderId ();
        // Unlike cancel or status, a missing original id is an error here. It is thrown from
        // execute as IllegalArgumentException, not as a parse error.
        if (originalOrderId == null)
            throw new IllegalArgumentException ("Please specify originalOrderId");
        if (orderId == null)
            orderId = context.getProperty ("orderId");
        // Without an explicit new id, the original's numeric suffix is bumped: ORD.3 becomes
        // ORD.4, and ORD becomes ORD.1.
        if (orderId == null)
            orderId = SubmitCommand.incrementId (String.valueOf (originalOrderId));

        MutableOrderReplaceRequest  request = new MutableOrderReplaceRequest ();
        request.setOriginalOrderId (originalOrderId);
        request.setOrderId (orderId);
        context.fill (request);
        // The prompt is skipped when -f was given; otherwise the request is sent only if confirm
        // returns true.
        if (force || context.confirm ("Submit Order replace request?", request))
            context.sendRequest (request);
    }

    @Override
    public String                   getUsage () {
        return ("replace [-f] [<originalOrderId> [<newOrderId>]]");
    }
}
