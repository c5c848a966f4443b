/*
 * Sends an order discard request, parsing the same [-f] [orderId [reason]] shape as cancel. apply
 * captures the tokens. execute resolves a missing id from the orderId property or the last
 * request, supplies a default reason, and asks for confirmation unless forced.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.trade.oms.MutableOrderDiscardRequest;

public class DiscardCommand extends CliCommand {
    private CharSequence    orderId;
    private String          reason;
    private boolean         force;

    public DiscardCommand (ConsoleContext context) {
        super ("discard", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        force = parseOptionAt (args, "-f", 1);
        // At most four tokens, and four only when -f is at index 1, so "discard id reason extra"
        // is rejected.
        if (args.length > 4 || args.length == 4 && !force)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        int argIndex = force ? 2 : 1;
        orderId = args.length > argIndex ? args [argIndex] : null;
        reason = args.length > ++argIndex ? args [argIndex] : null;
    }

    @Override
    public void             execute () throws Exception {
        // If neither the property nor the last request supplies an id, it stays null and the
        // request carries only what fill sets.
        if (orderId == null)
            orderId = context.getProperty ("orderId");
        if (orderId == null && context.getLastRequest () != null)
            orderId = context.getLastRequest ().getOrderId ();
        if (reason == null)
            reason = context.getProperty ("reason");
        if (reason == null)
            reason = "Discarded from Ember console";

        // Unlike the cancel request, this request is given no request id here.
        MutableOrderDiscardRequest request = new MutableOrderDiscardRequest ();
        if (orderId != null)
            request.setOrderId (orderId);
        request.setReason (reason);
        context.fill (request);
        if (force || context.confirm ("Discard Order " + request.getOrderId () + "?", request))
            context.sendRequest (request);
    }

    @Override
    public String           getUsage () {
        return ("discard [-f] [<orderId> [<reason>]]");
    }
}
