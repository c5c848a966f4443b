/*
 * Builds and sends an order cancel request from console tokens. apply reads an optional -f flag,
 * an order id and a reason into fields. execute later fills any gaps from context properties, the
 * last request or defaults, and then asks for confirmation. apply must run first, since execute
 * only reads what apply left in the fields.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.trade.MutableOrderCancelRequest;

public class CancelCommand extends CliCommand {
    private CharSequence    orderId;
    private String          reason;
    private boolean         force;

    public CancelCommand (ConsoleContext context) {
        super ("cancel", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        force = parseOptionAt (args, "-f", 1);
        // With -f at index 1, four tokens are allowed (cancel -f id reason); without it, three.
        // For example, "cancel id reason extra" has length 4 with no flag and is rejected.
        if (args.length > 4 || args.length == 4 && !force)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        // Positional values start after the flag: in "cancel -f X", X is at index 2, and in
        // "cancel X" it is at index 1. The pre-increment below then points at the reason slot.
        int argIndex = force ? 2 : 1;
        orderId = args.length > argIndex ? args [argIndex] : null;
        reason = args.length > ++argIndex ? args [argIndex] : null;
    }

    @Override
    public void             execute () throws Exception {
        // The order id falls back to the orderId property, then to the last request's id, and it
        // may still be null; in that case setOrderId is skipped.
        if (orderId == null)
            orderId = context.getProperty ("orderId");
        if (orderId == null && context.getLastRequest () != null)
            orderId = context.getLastRequest ().getOrderId ();
        if (reason == null)
            reason = context.getProperty ("reason");
        if (reason == null)
            reason = "Cancelled from Ember console";
        // Unless a requestId property is set, the request id is the current time in milliseconds.
        String requestId = context.getProperty ("requestId");
        if (requestId == null)
            requestId = SubmitCommand.generateId ();

        MutableOrderCancelRequest   request = new MutableOrderCancelRequest ();
        if (orderId != null)
            request.setOrderId (orderId);
        request.setRequestId (requestId);
        request.setReason (reason);
        context.fill (request);
        // -f skips the prompt. Otherwise the request is sent only when confirm returns true, and
        // the prompt reads the id from the request after fill.
        if (force || context.confirm ("Cancel Order " + request.getOrderId () + "?", request))
            context.sendRequest (request);
    }

    @Override
    public String           getUsage () {
        return ("cancel [-f] [<orderId> [<reason>]");
    }

}
