/*
 * Holds the state behind the interactive trading console: a persistent set of default request
 * attributes, the message bus connection, and a background thread that prints incoming messages.
 * The constructor loads the attributes from ember-console.properties in the work directory, or
 * from built-in defaults, then connects the bus, opens a duplex and starts polling it. Commands
 * fill unset request fields from these attributes by reflecting on set/has method pairs, convert
 * each string by parameter annotation and type, and send the request through the duplex. close
 * saves the attributes, stops the polling thread and closes the duplex and bus, in that order.
 */
package lansaren.ember.console;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.parser.TimestampParser;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.bus.MessageBusFactory;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.common.MutableApiMessage;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.message.risk.MutableRiskTableSnapshotRequest;
import lansaren.ember.message.service.MutableServiceListRequest;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderEntryRequest;
import lansaren.ember.message.trade.MutableOrderMassStatusRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderRequest;
import lansaren.ember.message.trade.MutableOrderStatusRequest;
import lansaren.ember.message.trade.MutableTradeApiRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.message.trade.oms.MutableOrderDiscardRequest;
import lansaren.ember.service.algorithm.samples.route.CustomOrderAttribute;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.util.collections.generated.ObjectArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.Consumer;

public class ConsoleContext implements AutoCloseable, Consumer<ApiMessage> {

    private static final String CONSOLE_PROPERTIES = "ember-console.properties";

    /**
     * Used only when no properties file exists; a saved file fully replaces them, so attributes
     * removed or cleared before close stay absent on the next start.
     */
    private static final String[][] DEFAULT_PROPERTIES = {
            {"side", "BUY"}, {"quantity", "1"}, {"symbol", "BTCUSD"},
            {"instrumentType", "FX"}, {"orderType", "MARKET"}, {"sourceId", "TRADER-CLI"},
            {"destinationId", "SIM"}, {"exchangeId", "FILL"}, {"timeInForce", "DAY"},
            {"flags", "0"}
    };

    private Scanner input;

    private PrintStream output;

    private MessageBus bus;

    /**
     * Shared by the polling thread, which reads from it, and by the sendRequest methods, which
     * write to it from the caller's thread.
     */
    private Duplex duplex;

    private Thread consumerThread;

    /**
     * Maps attribute names to string values; names match setter names with the set prefix dropped
     * and the first letter lowercased, e.g. setOrderType reads orderType.
     */
    private Properties context = new Properties();

    /**
     * Updated only by the new-order and replace sendRequest overloads; cancel, status and the
     * other requests leave it unchanged.
     */
    private MutableOrderEntryRequest lastRequest;

    public ConsoleContext(Scanner input, PrintStream output) {
        this.input = input;
        this.output = output;

        // load config
        Config config = EmberConfig.load();
        // Properties load before the bus and the poller start, so a file that fails to load leaves
        // nothing open.
        loadProperties();
        bus = MessageBusFactory.create(config);

        duplex = bus.addDuplex();

        // The poller hands each received message to accept through a MultiplexedSubscriber
        // wrapping this context.
        consumerThread = new Thread(() -> {
            MultiplexedSubscriber subscriber = new MultiplexedSubscriber(this);

            while (!Thread.currentThread().isInterrupted()) {
                // A non-zero count means more may be waiting, so the loop polls again at once;
                // only an empty poll sleeps for 128 ms.
                int count = duplex.poll(subscriber, 128);
                if (count > 0)
                    continue;

                try {
                    // no data, sleep and check again
                    Thread.sleep(128);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the loop must
                    // break here instead of relying on the while condition.
                    break;
                }
            }
        }, "Event Processor Thread");

        consumerThread.start();
    }

    private void loadProperties() {
        File contextFile = new File(EmberAppInfo.WORK_DIR, CONSOLE_PROPERTIES);

        // An existing file is loaded as is, with no defaults merged in; a load failure is rethrown
        // with the file's absolute path.
        if (contextFile.exists()) {
            try (FileInputStream stream = new FileInputStream(contextFile)) {
                context.load(stream);
            } catch (Exception e) {
                throw new RuntimeException("Failed to load properties from " + contextFile.getAbsolutePath(), e);
            }
        } else {
            for (String[] property : DEFAULT_PROPERTIES) {
                context.setProperty(property[0], property[1]);
            }
        }
    }

    /**
     * Overwrites the file with the whole current attribute set and no header comment.
     */
    public void saveProperties() throws IOException {
        File contextFile = new File(EmberAppInfo.WORK_DIR, CONSOLE_PROPERTIES);
        try (FileOutputStream stream = new FileOutputStream(contextFile)) {
            context.store(stream, null);
        }
    }

    @Override
    public void close() {
        // A save failure is only reported to stderr, so the thread and bus are still shut down.
        try {
            saveProperties();
        } catch (Exception e) {
            System.err.println("Failed to save properties to " + CONSOLE_PROPERTIES + " in ember.work: " + e.getMessage());
        }

        // Interrupts the poller and waits for it to exit before closing the duplex it reads from;
        // if this thread is interrupted while waiting, the message is printed and closing still
        // goes on.
        try {
            consumerThread.interrupt();
            consumerThread.join();
        } catch (InterruptedException e) {
            System.err.println(e.getMessage());
        }

        // The duplex, obtained from the bus, is closed before the bus itself.
        CloseHelper.close(duplex, bus);
    }

    public void setProperty(String attribute, String value) {
        context.setProperty(attribute, value);
    }

    public String getProperty(String attribute) {
        return context.getProperty(attribute);
    }

    public void removeProperty(String attribute) {
        context.remove(attribute);
    }

    public void clearProperties() {
        context.clear();
    }

    /**
     * With no names the whole set is listed through Properties.list followed by a separator line;
     * with names, each is printed as name=value, with an empty value for a missing name.
     */
    public void printProperties(String ... names) {
        if (names.length == 0) {
            context.list(output);
            println("------------------------");
        } else {
            for (String name : names) {
                output.println(name + "=" + context.getProperty(name, ""));
            }
        }
    }

    @Override
    public void accept(ApiMessage apiMessage) {
        if (apiMessage != null) {
            boolean print = true;

            // Messages without a destination are always printed; with one, the decoded destination
            // must equal the current sourceId attribute, e.g. destination TRADER-CLI prints only
            // while sourceId is TRADER-CLI.
            if (apiMessage.hasDestinationId()) {
                // need validation with sourceId
                String sentSource = context.getProperty("sourceId");
                CharSequence receivedDestination = AlphanumericCodec.decode(apiMessage.getDestinationId());
                print = CharSequenceUtil.equals(receivedDestination, sentSource);
            }

            if (print) {
                output.println("Message received:");
                output.println(apiMessage);
                // Reprints the prompt because the message arrives on the poller thread while the
                // main loop may already be waiting at ==>.
                output.print("==> ");
            }
        }
    }

    public void println(String str) {
        output.println(str);
    }

    public MutableOrderRequest getLastRequest() {
        return lastRequest;
    }

    /**
     * Prints the request's toString one comma-separated chunk per line, so a comma inside a field
     * value also starts a new line.
     */
    public void println(String message, MutableOrderRequest request) {
        if (message != null) {
            output.println(message);
        }
        if (request != null) {
            String requestStr = request.toString();
            String[] split = requestStr.split(",");
            for (String chunk : split) {
                output.println(chunk);
            }
        }
    }

    /**
     * Only public setters taking one argument that have a matching no-argument has method are
     * considered; a field the caller already set (has returns true) is left alone, so explicit
     * values win over stored attributes.
     */
    public void fill(MutableApiMessage request) throws Exception {
        // fill in properties from the context
        Class<?> requestClass = request.getClass();

        for (Method method : requestClass.getMethods()) {
            String methodName = method.getName();

            // filter out non-setters
            if (!methodName.startsWith("set") || method.getParameterCount() != 1)
                continue;

            // call has<property> to check whether it has not been set by user
            Method hasMethod;
            try {
                hasMethod = requestClass.getMethod("has" + methodName.substring(3));
            } catch (NoSuchMethodException ex) {
                // not appropriate setter
                continue;
            }

            // Example: for setSymbol with hasSymbol false, the attribute symbol is looked up; with
            // value BTCUSD it is converted by parseOrderAttribute and passed to setSymbol.
            if (!(boolean) hasMethod.invoke(request)) {
                // not set
                String attrName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                String attrValue = context.getProperty(attrName);

                // With no attribute the field stays unset unless the setter's parameter carries
                // @Required, in which case an exception naming the attribute is thrown.
                if (attrValue != null) {
                    method.invoke(request, parseOrderAttribute(attrValue, method));
                } else if (isAnnotationPresent(Required.class, method.getParameterAnnotations()[0])) {
                    // timestamp is set when the request is sent
                    if (!attrName.equals("timestamp")) {
                        throw new IllegalArgumentException("Please specify " + attrName);
                    }
                }
            }
        }

    }

    /**
     * Checks run in a fixed order: the two setters handled by name, then the parameter annotations
     * Alphanumeric, Decimal and Timestamp, then the parameter type; the first match decides, so an
     * annotated long never reaches the plain long branch.
     */
    public Object parseOrderAttribute(String paramValue, Method setMethod) {
        String methodName = setMethod.getName();
        Class<?> paramClass = setMethod.getParameterTypes()[0];
        Annotation[] paramAnnotations = setMethod.getParameterAnnotations()[0];

        if (methodName.equals("setProjectionPath")) {
            // The parsed path is discarded; only a format error from valueOf matters, and the
            // original string is returned.
            ConstProjectionPath.valueOf(paramValue);     // just check the format
            return paramValue;
        } else if (methodName.equals("setAttributes")) {
            ObjectArrayList<CustomAttribute> attributes = new ObjectArrayList<>();
            if (paramValue != null) {
                // Example: "1=abc, 2=xyz" yields two attributes with keys 1 and 2; an entry such
                // as "a=b" or "1=b=c" fails with the same message.
                for (String attr : paramValue.split(",")) {
                    String[] keyValue = attr.trim().split("=");
                    if (keyValue.length != 2)
                        throw new IllegalArgumentException("Expecting a comma separated list of <key>=<value> pairs where each key is a number.");
                    try {
                        int key = Integer.valueOf(keyValue[0]);
                        attributes.add(new CustomOrderAttribute(key, keyValue[1]));
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("Expecting a comma separated list of <key>=<value> pairs where each key is a number.");
                    }
                }
            }
            return attributes;
        }


        if (isAnnotationPresent(Alphanumeric.class, paramAnnotations)) {
            return AlphanumericCodec.encode(paramValue);
        } else if (isAnnotationPresent(Decimal.class, paramAnnotations)) {
            // Decimal values are passed on as the long encoding returned by Decimal64Utils.parse.
            return Decimal64Utils.parse(paramValue);
        } else if (isAnnotationPresent(Timestamp.class, paramAnnotations)) {
            try {
                // Plain digits are taken as the numeric timestamp unchanged; any other text must
                // parse as ISO.
                return Long.parseLong(paramValue);
            } catch (NumberFormatException ex) {
                // try to parse ISO format
                return TimestampParser.parseTimestampISO(paramValue);
            }
        }

        if (paramClass == boolean.class) {
            // Only true or false in any case is accepted, since Boolean.parseBoolean alone would
            // turn any other text into false.
            if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(paramValue);
            }
            throw new IllegalArgumentException("Expecting true or false");
        } else if (paramClass == long.class) {
            return Long.parseLong(paramValue);
        } else if (paramClass == int.class) {
            return Integer.parseInt(paramValue);
        } else if (paramClass == short.class) {
            return Short.parseShort(paramValue);
        } else if (paramClass == OrderType.class) {
            return valueOf(OrderType.class, paramValue);
        } else if (paramClass == InstrumentType.class) {
            return valueOf(InstrumentType.class, paramValue);
        } else if (paramClass == Side.class) {
            return valueOf(Side.class, paramValue);
        } else if (paramClass == TimeInForce.class) {
            return valueOf(TimeInForce.class, paramValue);
        } else if (paramClass == KillSwitchAction.class) {
            return valueOf(KillSwitchAction.class, paramValue);
        } else if (paramClass.isAssignableFrom(String.class)) {
            return paramValue;
        }

        throw new IllegalArgumentException("Unexpected order attribute: " + methodName.substring(3));
    }

    /**
     * Enum.valueOf matches constant names exactly, including case; on failure the error lists the
     * constants obtained by calling values() reflectively, or only the enum's simple name if that
     * call fails.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
        try {
            return Enum.valueOf(enumType, name);
        } catch (Exception ex) {
            String expectedValues;
            try {
                Enum<T>[] values = (Enum<T>[]) enumType.getMethod("values").invoke(enumType);
                expectedValues = Arrays.toString(values);
            } catch (Exception e) {
                expectedValues = enumType.getSimpleName();   // can't get enum values
            }
            throw new IllegalArgumentException("Expected one of " + expectedValues);
        }
    }

    private static boolean isAnnotationPresent(Class<? extends Annotation> annotationClass, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotationClass.isInstance(annotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the prompt until the line is y, yes, n or no in any case; Scanner.nextLine throws
     * NoSuchElementException if the input ends first.
     */
    public boolean confirm(String message, MutableApiMessage request) {
        if (request != null) {
            output.println(request);     // print request info
        }

        String response;

        do {
            output.print(message + " (y/n): ");
            response = input.nextLine();

            if (response.equalsIgnoreCase("y") || response.equalsIgnoreCase("yes")) {
                return true;
            } else if (response.equalsIgnoreCase("n") || response.equalsIgnoreCase("no")) {
                return false;
            }
        } while (true);
    }

    /**
     * Each overload fills a missing timestamp with the current time in epoch milliseconds at send
     * time, while a timestamp already set by the caller is kept.
     */
    public void sendRequest(MutableOrderNewRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onNewOrderRequest(request);
        // Remembering the request lets getLastRequest hand it back to later commands.
        lastRequest = request;
        output.println("New order request was sent " + getSource(request) + ':' + request.getOrderId());
    }

    public void sendRequest(MutableOrderReplaceRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onReplaceOrderRequest(request);
        lastRequest = request;
        output.println("Replace order request has been sent " + getSource(request) + ':' + request.getOrderId());
    }

    public void sendRequest(MutableOrderCancelRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onCancelOrderRequest(request);
        output.println("Cancel order request has been sent " + getSource(request) + ':' + request.getOrderId());
    }

    public void sendRequest(MutableOrderStatusRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onOrderStatusRequest(request);
        output.println("Order status request has been sent:");
        output.println(request);
    }

    public void sendRequest(MutableOrderMassStatusRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onMassOrderStatusRequest(request);
        output.println("Order mass status request has been sent:");
        output.println(request);
    }

    public void sendRequest(MutableOrderDiscardRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onDiscardOrderRequest(request);
        output.println("Discard order request has been sent " + getSource(request) + ':' + request.getOrderId());
    }

    public void sendRequest(MutableKillSwitchRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onKillSwitchRequest(request);
        String cancel = request.isCancelOrders() ? "and cancel orders " : "";
        output.println(request.getAction() + " trading " + cancel +
                "request has been sent for projection path \"" + request.getProjectionPath() + "\"");
    }

    /**
     * Sends without printing anything; a reply, if one comes, is printed by the poller thread
     * through accept.
     */
    public void sendRequest(MutableServiceListRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onServiceListRequest(request);
    }

    public void sendRequest(MutableRiskTableSnapshotRequest request) {
        if (!request.hasTimestamp())
            request.setTimestamp(System.currentTimeMillis());
        duplex.onRiskTableSnapshotRequest(request);
    }

    /**
     * Source ids are held encoded by AlphanumericCodec and are decoded back to text for the
     * confirmation lines above.
     */
    private String getSource(MutableTradeApiRequest request) {
        return AlphanumericCodec.decode(request.getSourceId());
    }
}
