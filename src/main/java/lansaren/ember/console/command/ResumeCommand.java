/*
 * Sends a kill-switch RESUME request for a projection path. apply takes an optional -f flag, a
 * path and a reason. A missing path is resolved from the projectionPath property or the root
 * projection, and a path that ConstProjectionPath cannot parse is rejected. execute supplies a
 * default reason, sets the action and confirms unless forced.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.Projection;

public class ResumeCommand extends CliCommand {
    private String          projectionPath;
    private String          reason;
    private boolean         force;

    public ResumeCommand (ConsoleContext context) {
        super ("resume", context);
    }

    @Override
    public void             apply (String [] args) throws CliParseException {
        force = parseOptionAt (args, "-f", 1);
        // Four tokens are allowed only with -f, as in "resume -f path reason"; without it, three.
        if (args.length > 4 || args.length == 4 && !force)
            throw new CliParseException ("Unexpected parameters. Usage: " + getUsage ());
        int argIndex = force ? 2 : 1;
        // Fallback order for the path: the argument, then the projectionPath property, then the
        // root projection.
        projectionPath = args.length > argIndex ? args [argIndex] : context.getProperty ("projectionPath");
        if (projectionPath == null)
            projectionPath = Projection.ROOT.toString ();
        // Parsing here only validates the path; the parsed value is dropped and the string is sent
        // as typed.
        try {
            ConstProjectionPath.valueOf (projectionPath);
        } catch (Exception ex) {
            throw new CliParseException ("Invalid projection path parameter: " + ex.getMessage ());
        }
        // The reason is positional after the path, so it can be given only together with an
        // explicit path.
        reason = args.length > ++argIndex ? args [argIndex] : null;
    }

    @Override
    public void             execute () throws Exception {
        if (reason == null)
            reason = context.getProperty ("reason");
        if (reason == null)
            reason = "Trading resumed from Ember console";
        MutableKillSwitchRequest request = new MutableKillSwitchRequest ();
        request.setAction (KillSwitchAction.RESUME);
        request.setProjectionPath (projectionPath);
        request.setReason (reason);
        // Resume always sends false for cancelling orders, while halt can set it to true.
        request.setCancelOrders (false);
        context.fill (request);
        if (force || context.confirm ("Resume trading at \"" + projectionPath + "\"?", request))
            context.sendRequest (request);
    }

    @Override
    public String           getUsage () {
        return ("resume [-f] [<projectionPath> [<reason>]]");
    }
}
