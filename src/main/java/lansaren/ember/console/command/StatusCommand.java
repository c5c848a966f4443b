/*
 * Sends an order status request for one order id, taken from the argument, the orderId property or
 * the last request's id, in that order.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.trade.MutableOrderStatusRequest;

public class StatusCommand extends CliCommand {
    private CharSequence orderId;

    public StatusCommand (ConsoleContext context) {
        super ("status", context);
    }

    @Override
    public void                         apply (String [] args) throws CliParseException {
        // Accepts at most one argument. There is no -f flag because status is sent without
        // confirmation.
        if (args.length > 2)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        orderId = args.length == 2 ? args [1] : null;
    }

    @Override
    public void                         execute () throws Exception {
        if (orderId == null)
            orderId = context.getProperty ("orderId");
        if (orderId == null && context.getLastRequest () != null)
            orderId = context.getLastRequest ().getOrderId ();
        MutableOrderStatusRequest       request = new MutableOrderStatusRequest ();
        // If no source yields an id, setOrderId is skipped and the request carries only what fill
        // sets.
        if (orderId != null)
            request.setOrderId (orderId);
        context.fill (request);
        context.sendRequest (request);
    }

    @Override
    public String                       getUsage () {
        return ("status [<orderId>]");
    }
}
