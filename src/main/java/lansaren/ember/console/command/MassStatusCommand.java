/*
 * Sends an order mass status request whose content comes only from context.fill.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.trade.MutableOrderMassStatusRequest;

public class MassStatusCommand extends CliCommand {
    public MassStatusCommand (ConsoleContext context) {
        super ("mass-status", context);
    }

    /**
     * Any extra tokens are accepted and ignored, so the command never fails to parse.
     */
    @Override
    public void                         apply (String [] args) throws CliParseException {

    }

    @Override
    public void                         execute () throws Exception {
        MutableOrderMassStatusRequest   request = new MutableOrderMassStatusRequest ();
        context.fill (request);
        context.sendRequest (request);
    }

    @Override
    public String                       getUsage () {
        return ("mass-status");
    }
}
