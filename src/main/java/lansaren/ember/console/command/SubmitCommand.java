/*
 * Submits one or more new order requests. apply accepts -f, -n count and a single order id in any
 * order. execute picks the id from the argument, the orderId property or the clock, fills one
 * request from the context, and once confirmed sends it repeatedly with suffixed ids. The class
 * also holds the id helpers used by cancel and replace.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.trade.MutableOrderNewRequest;

public class SubmitCommand extends CliCommand {
    private String          orderId;
    private int             numOfOrders;
    private boolean         force = false;

    public SubmitCommand (ConsoleContext context) {
        super ("submit", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        // Five tokens is the longest valid form: submit -f -n 3 id.
        if (args.length > 5)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        // Fields are reset before parsing so that a previous run's values do not carry over.
        orderId = null;
        numOfOrders = 1;
        force = false;
        // A repeated -n keeps the last count and a repeated -f is harmless, but a second bare
        // token throws.
        for (int i = 1; i < args.length; i++) {
            String arg = args [i];
            if (arg.equals ("-n")) {
                // The count is taken from the next token, so -n as the last token throws.
                if (++i >= args.length)
                    throw new CliParseException ("-n option must be followed by the \"number_of_orders\" parameter");
                // Any parse failure, including a value outside int range, becomes a usage error.
                try {
                    numOfOrders = Integer.valueOf (args [i]);
                } catch (Exception ex) {
                    throw new CliParseException ("Invalid number of orders specified. Usage: " + getUsage ());
                }
                if (numOfOrders <= 0)
                    throw new CliParseException ("Number of orders must be greater than 0");
            } else if (arg.equals ("-f")) {
                force = true;
            } else if (orderId != null)
                throw new CliParseException ("Unexpected parameter: " + arg + ". Usage: " + getUsage ());
            else
                orderId = arg;
        }
    }

    @Override
    public void             execute () throws Exception {
        // An id from the orderId property is reused as-is, so repeated submits without an argument
        // send the same base id.
        if (orderId == null)
            orderId = context.getProperty ("orderId");
        if (orderId == null)
            orderId = generateId ();

        MutableOrderNewRequest  request = new MutableOrderNewRequest ();
        request.setOrderId (orderId);
        context.fill (request);
        String msg = numOfOrders == 1 ? "Submit the new order request?" : "Submit " + numOfOrders +  " new order requests?";         
        if (force || context.confirm (msg, request)) {
            context.sendRequest (request);
            // The same request object is reused with only its order id changed: -n 3 with id A
            // sends A, A.1 and A.2.
            for (int i = 1; i < numOfOrders; i++) {
                request.setOrderId (orderId + "." + i);
                context.sendRequest (request);
            }
        }            
    }

    @Override
    public String           getUsage () {
        return ("submit [-f] [-n <number_of_orders>] [<orderId>]");
    }

    /**
     * Increments the numeric suffix after the last dot, or appends .1 when there is no dot: A.3
     * gives A.4, and A gives A.1.
     */
    static String           incrementId (String orderId) {
        String      baseId = orderId;
        int         newSuffix = 1;

        int index = baseId.lastIndexOf (".");
        if (index >= 0) {
            try {
                newSuffix = Integer.valueOf (baseId.substring (index + 1)) + 1;
                baseId = baseId.substring (0, index);
            } catch (NumberFormatException ex) {
                // A non-numeric tail keeps the whole id as the base and appends .0, so A.b gives
                // A.b.0 and A. gives A..0.
                newSuffix = 0;
            }
        }
        return (baseId + "." + newSuffix);
    }

    /**
     * Returns the current time in milliseconds as a decimal string, for example "1000" at 1000 ms.
     * Calls within one millisecond return the same id.
     */
    static String           generateId () {
        return (String.valueOf (System.currentTimeMillis ()));
    }

}
