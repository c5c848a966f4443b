/*
 * Views and edits the console's named properties, limited to attributes that the request message
 * types carry. A static table maps each attribute name to its setter, found by reflection over
 * several request classes. apply checks the name and, when a value is given, trial-parses it
 * against that setter through the context. execute prints or stores the value and then saves all
 * properties.
 */
package lansaren.ember.console.command;

import lansaren.ember.console.CliParseException;
import lansaren.ember.console.ConsoleContext;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderStatusRequest;
import lansaren.ember.message.trade.oms.MutableOrderDiscardRequest;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class SetCommand extends CliCommand {
    /**
     * A TreeMap keeps the names sorted, so the full listing is alphabetical. The table is shared
     * by every instance and filled once when the class loads.
     */
    private static Map <String, Method> attributes = new TreeMap<> ();

    static {
        addAttributes (MutableKillSwitchRequest.class, attributes);
        // The removal runs before the other classes are scanned, so a later class with an action
        // setter and a matching has method would put the name back.
        attributes.remove ("action");
        // A later class overwrites an earlier entry of the same name, so the stored Method comes
        // from the last class scanned that has it.
        addAttributes (MutableOrderDiscardRequest.class, attributes);
        addAttributes (MutableOrderStatusRequest.class, attributes);
        addAttributes (MutableOrderCancelRequest.class, attributes);
        addAttributes (MutableOrderReplaceRequest.class, attributes);
        addAttributes (MutableOrderNewRequest.class, attributes);
    }

    /**
     * An attribute is a public one-argument setXxx whose class also has a public no-argument
     * hasXxx; setters without that partner are skipped.
     */
    private static void addAttributes (Class <?> requestClass, Map <String, Method> attributes) {
        for (Method method : requestClass.getMethods ()) {
            String methodName = method.getName ();
            if (methodName.startsWith ("set") && method.getParameterCount () == 1) {
                try {
                    requestClass.getMethod ("has" + methodName.substring (3));
                } catch (NoSuchMethodException ex) {
                    continue;
                }
                // The name drops "set" and lowercases the next character, so setOrderId gives
                // orderId.
                String attrName = Character.toLowerCase (methodName.charAt (3)) + methodName.substring (4);
                attributes.put (attrName, method);
            }
        }
    }

    /**
     * Package-level lookup for other commands; it is true only for names present in the table.
     */
    static boolean          isSupportedAttribute (String paramName) {
        return (attributes.containsKey (paramName));
    }

    private String          paramName;
    private String          paramValue;

    public SetCommand (ConsoleContext context) {
        super ("set", context);
    }

    @Override
    public void            apply (String [] args) throws CliParseException {
        // Accepts up to two arguments: none lists every attribute, a name alone shows that one,
        // and a name with a value assigns it.
        if (args.length > 3)
            throw new CliParseException ("Too many parameters. Usage: " + getUsage ());
        // Both fields are reset on each call, so a name or value from an earlier run does not leak
        // into this one.
        paramName = null;
        paramValue = null;
        if (args.length > 1)
            paramName = args[1];
        if (args.length > 2)
            paramValue = args[2];
        if (paramName != null) {
            Method method = attributes.get (paramName);
            if (method == null) {
                throw new CliParseException ("Unknown order attribute: " + paramName);
            } else if (paramValue != null) {
                try {
                    // The value is only validated here and is stored later in execute. A
                    // NumberFormatException gets a numeric hint; any other failure reports its own
                    // message.
                    context.parseOrderAttribute (paramValue, method);
                } catch (NumberFormatException ex) {
                    throw new CliParseException ("Invalid " + paramName + " value. Expecting a number.", ex);
                } catch (Exception ex) {
                    throw new CliParseException ("Invalid " + paramName + " value: " + ex.getMessage (), ex);
                }
            }
        } 
    }

    @Override
    public void            execute () {
        if (paramName == null) {
            context.printProperties (attributes.keySet ().toArray (new String [0]));
        } else if (paramValue == null) {
            context.printProperties (paramName);
        } else {
            context.setProperty (paramName, paramValue);
        }
        // Properties are saved after every run, including plain listings. A save failure is
        // printed rather than thrown.
        try {
            context.saveProperties ();
        } catch (Exception ex) {
            context.println ("Failed to save properties: " + ex.getMessage ());
        }
    }

    @Override
    public String           getUsage () {
        return ("set [<attribute_name> [<attribute_value>]]]");
    }

}
