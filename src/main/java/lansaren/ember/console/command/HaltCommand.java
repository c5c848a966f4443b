/*
 * Issues a kill-switch HALT request for a projection path, optionally asking for orders to be
 * cancelled. apply resolves the path and checks it by parsing it with ConstProjectionPath. It also
 * takes an optional reason and a literal cancel token. execute fills the reason and the cancel
 * flag from properties, then confirms unless forced.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.Projection;

public class HaltCommand extends CliCommand {
    private static String   CANCEL = "cancel";
    private String          projectionPath;
    private String          reason;
    /**
     * Boxed so that null means the cancel token was not given; execute then reads the cancelOrders
     * property instead.
     */
    private Boolean         cancelOrders;
    private boolean         force;

    public HaltCommand (ConsoleContext context) {
        super ("halt", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        force = parseOptionAt (args, "-f", 1);
        // The longest form is five tokens with -f (halt -f path reason cancel); without -f, the
        // limit is four.
        if (args.length > 5 || args.length == 5 && !force)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        int argIndex = force ? 2 : 1;
        // The path comes from the argument, else the projectionPath property, else the root
        // projection's string form. Unlike the reason, this fallback runs at parse time.
        projectionPath = args.length > argIndex ? args [argIndex] : context.getProperty ("projectionPath");
        if (projectionPath == null)
            projectionPath = Projection.ROOT.toString ();
        // The parse only validates the path and its result is dropped. Any failure becomes a
        // CliParseException that carries the parser's message.
        try {
            ConstProjectionPath.valueOf (projectionPath);
        } catch (Exception ex) {
            throw new CliParseException ("Invalid projection path parameter: " + ex.getMessage ());
        }
        reason = args.length > ++argIndex ? args [argIndex] : null;
        cancelOrders = null;
        // A token after the reason must equal cancel, with case ignored; any other word is
        // rejected.
        if (args.length > ++argIndex) {
            if (!CANCEL.equalsIgnoreCase (args [argIndex]))
                throw new CliParseException ("Unexpected cancel parameter value. Usage: " + getUsage ());
            cancelOrders = true;
        }
    }

    @Override
    public void             execute () throws Exception {
        if (reason == null)
            reason = context.getProperty ("reason");
        if (reason == null)
            reason = "Trading halted from Ember console";
        // Boolean.valueOf gives false for a missing or non-"true" property, so cancelOrders is
        // never null past here and the unboxing below cannot meet null.
        if (cancelOrders == null)
            cancelOrders = Boolean.valueOf (context.getProperty ("cancelOrders"));
        MutableKillSwitchRequest request = new MutableKillSwitchRequest ();
        request.setAction (KillSwitchAction.HALT);
        request.setProjectionPath (projectionPath);
        request.setReason (reason);
        request.setCancelOrders (cancelOrders);
        context.fill (request);
        String cancel = cancelOrders ? " and cancel orders" : "";
        if (force || context.confirm ("Halt trading at \"" + projectionPath + "\"" + cancel + "?", request))
            context.sendRequest (request);
    }

    @Override
    public String           getUsage () {
        return ("halt [-f] [projectionPath> [<reason> [CANCEL]]]");
    }
}
