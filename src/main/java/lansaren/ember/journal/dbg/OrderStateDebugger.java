/*
 * Replays an Ember binary journal and steps through the life of one order graph, pausing at the
 * console between messages. main builds an OrderGraphFilter from the optional order ID, and run
 * feeds every TradeApiMessage read from the journal to an OrderMessageTracer, which is given the
 * filter and the step method as its callback. Each step call renders a boxed banner of the message
 * and the order tree, from the root parent down to the given order, into the shared StringBuilder.
 * It then either prints that text and continues or prompts for a command. stepCounter and
 * nextBreakpoint carry state between steps and decide when the prompt appears.
 */
package lansaren.ember.journal.dbg;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class OrderStateDebugger {
    /**
     * Width of the banner frame; message text is wrapped to one column less to leave room for the
     * left border character.
     */
    private static final int SCREEN_WIDTH = 150;

    private final Scanner           stdin = new Scanner(System.in);

    private final OrderGraphFilter      filter;
    private final StringBuilder         sb = new StringBuilder(512);

    /**
     * stepCounter counts step calls, and a prompt is shown only once it reaches nextBreakpoint.
     * Both start at 0, so the first step (counter 1) always prompts.
     */
    private int                         stepCounter = 0;
    private int                         nextBreakpoint = 0;

    private OrderStateDebugger(OrderGraphFilter filter) {
        this.filter = filter;
    }

    public static void main(String[] args) {
        final String argument = args.length > 0 ? args[0] : null;

        if ("-help".equals(argument) || "-h".equals(argument) || "-?".equals(argument))
            System.out.println("This tool accept optional argument - full order ID to debug. Format is SourceID:OrderID, for example OE51:132141. If no argument is provided the tool will debug the first order in the journal");
        else {
            // With no argument the filter starts empty and adopts the first order it sees; a bare
            // ID without ':' is matched on its order ID alone.
            final OrderGraphFilter filter = argument != null ?
                    new OrderGraphFilter(argument) : new OrderGraphFilter();
            new OrderStateDebugger(filter).run();
        }
    }

    private void run() {
        Config config = EmberConfig.load();

        OrdersCacheSettings cacheSettings = EmberAppHelper.createOrderCacheSettings(config);

        OrderMessageTracer processor = new OrderMessageTracer(filter, this::step, cacheSettings);

        // The reader is closed by try-with-resources when reading ends or an exception escapes;
        // only TradeApiMessage objects reach the tracer.
        try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config)) {
            Consumer<Object> consumer = o -> {
                if (o instanceof TradeApiMessage) {
                    processor.accept((TradeApiMessage) o);
                }
            };
            // All work happens inside the consumer; the loop stops when read returns false.
            while (reader.read(consumer)) { /* Deliberately EMPTY */ }
        }
    }

    private void step(TradeApiMessage message, OrderMessageTracer.TraceableOrder order) {
        stepCounter++;

        // The builder must be empty here because printBanner measures its header width from the
        // builder's current length.
        sb.setLength(0);

        printBanner(message, sb, stepCounter);

        printOrder(order, sb, 0);

        // Between breakpoints the rendering is printed without a prompt. For example, answering 3
        // at step 5 sets nextBreakpoint to 8, so steps 6 and 7 just print and step 8 prompts
        // again.
        if (stepCounter < nextBreakpoint) {
            System.out.print(sb.toString());
            return;
        }
        else {
            while (true) {
                sb.append("\n[G]>");
                System.out.print(sb.toString());
                sb.setLength(0);
                try {
                    // End of input ends the process rather than looping on an empty prompt.
                    if (!stdin.hasNextLine()) System.exit(0);
                    String command = stdin.nextLine();

                    switch (command.toLowerCase()) {
                        // Enter or G sets the breakpoint to the very next step, so each Go
                        // advances one message.
                        case "":
                        case "g":
                            nextBreakpoint = stepCounter + 1;
                            return;
                        case "h":
                        case "help":
                            printHelp();
                            continue;
                        case "q":
                        case "quit":
                            System.exit(0);
                            continue;
                    }
                    // Any other text is taken as a step count. A non-numeric entry throws
                    // NumberFormatException, which the catch below reports before printing help
                    // and prompting again. A zero or negative count leaves nextBreakpoint below
                    // the next step, so the next step prompts.
                    nextBreakpoint = stepCounter + Integer.parseInt(command);
                    return;
                } catch (Exception e) {
                    System.err.println("Invalid command: " + e.getMessage());
                    printHelp();
                }
            }
        }
    }

    private void printHelp() {
        System.out.println("Enter, G => Go; Q => Quit; <number> => Go n steps forward");
        System.out.println("History Symbols: " +
                "D=New F=Cancel G=Modify " +
                "a=PendingNew 0=New 4=Cancel 5=Replace 6=PendingCancel 8=Reject b=PendingReplace " +
                "f=Trade " +
                "i=Status " +
                ">=Working order marker");
    }

    /**
     * Draws a box of double lines around msg.toString(). Starting from an empty builder, the
     * header for step 12 is a newline plus 11 visible characters; the fill loop runs from index 13
     * to 149, giving a 148-character top line. Message text is cut into 149-character slices, each
     * after a vertical bar, so a 300-character message takes three lines (149, 149, 2).
     */
    private static void printBanner(TradeApiMessage msg, StringBuilder result, int stepNo) {
        result.append("\n\u2552 step: ");

        result.append(stepNo);
        result.append(" ");

        for (int i = result.length() + 1; i < SCREEN_WIDTH; i++)
            result.append('\u2550');

        String message = msg.toString();

        final int TEXT_WIDTH = SCREEN_WIDTH - 1;
        for (int i = 0; i < message.length(); i += TEXT_WIDTH) {
            result.append("\n\u2502");
            result.append(message.substring(i, Math.min(message.length(), i + TEXT_WIDTH)));
        }

        result.append("\n\u2558");

        for (int i = 1; i < SCREEN_WIDTH; i++)
            result.append('\u2550');

        result.append('\n');
    }

    /**
     * Recurses to the root first, so ancestors print above the order and the tree reads top-down.
     * Each call returns its own indent plus four spaces, which becomes the next level's indent:
     * for a grandchild, the root prints at no indent, its parent at four spaces and itself at
     * eight.
     */
    private static String printOrder(OrderMessageTracer.TraceableOrder order, StringBuilder result, int level) {
        OrderMessageTracer.TraceableOrder parent = order.parent;

        final String indent;
        final String label;

        if (parent != null) {
            indent = printOrder(parent, result, level + 1);
            // Position is 1-based within the parent's children list, so the second of three
            // children shows Child 2/3.
            label = "Child " + (order.parent.children.indexOf(order) + 1) + '/' + order.parent.children.size();
        } else {
            indent = "";
            label = "Parent";
        }

        appendEmptySpacerLine(indent, result);
        appendOrderIdentity(order, label, indent, result);
        appendOrderState(order, indent, result);
        appendOrderQuantity(order, indent, result);

        return indent + "    ";
    }

    /**
     * Non-root orders get a vertical connector line above them to separate them from the block
     * above.
     */
    private static void appendEmptySpacerLine(String indent, StringBuilder result) {
        if (!indent.isEmpty()) {
            result.append(indent);
            result.append("\u2502\n");
        }
    }

    /**
     * Writes the header line: label, decoded source=>destination, side, max quantity, symbol,
     * optional exchange, the first order's time in force and the working order's ID.
     */
    private static void appendOrderIdentity(Order order, String label, String indent, StringBuilder result) {
        if (indent.isEmpty())
            result.append("\u2553");
        else {
            result.append(indent);
            result.append("\u2502 \u2553");
        }

        result.append(label);

        result.append(' ').append(AlphanumericCodec.decode(order.getSourceId())).append("=>").append(AlphanumericCodec.decode(order.getDestinationId()));

        result.append(": ").append(order.getSide()).append(' ').append(Decimal64Utils.toString(order.getMaxOrderQuantity())).append(" \"").append(order.getSymbol()).append("\" ");
        // Long.MIN_VALUE is treated as no exchange ID, and nothing is printed for it.
        if (order.getExchangeId() != Long.MIN_VALUE)
            result.append(AlphanumericCodec.decode(order.getExchangeId())).append(' ');
        result.append(order.getFirstOrder().getTimeInForce());
        result.append(" ID: ").append(order.getWorkingOrder().getOrderId());
        // First and last IDs are shown only when those entries are different objects from the
        // working order, compared by reference.
        if (order.getWorkingOrder() != order.getFirstOrder())
            result.append(" first:").append(order.getFirstOrder().getOrderId());
        if (order.getWorkingOrder() != order.getLastOrder())
            result.append(" last:").append(order.getLastOrder().getOrderId());
        result.append("\n");
    }

    /**
     * Writes the state line with markers for pending cancel, pending replace and final state; root
     * orders use a double-bar border, children a corner joining to the box.
     */
    private static void appendOrderState(Order order, String indent, StringBuilder result) {
        result.append(indent);

        if (indent.isEmpty())
            result.append('\u2551');
        else
            result.append("\u2514\u2500\u2562");

        result.append(' ');
        result.append(order.getState());

        if (order.isCancelPending())
            result.append(" Canceling!");

        if (order.isReplacePending())
            result.append(" Replacing!");

        if (order.isFinal())
            result.append(" FINAL");

        result.append("\n");
    }

    /**
     * Writes the quantity line: with fills it shows executed/working, e.g. Filled: 30/100,
     * otherwise Qty: and the working quantity.
     */
    private static void appendOrderQuantity(OrderMessageTracer.TraceableOrder order, String indent, StringBuilder result) {
        if (indent.isEmpty())
            result.append("\u2559");
        else {
            result.append(indent).append("  \u2559");
        }

        if (Decimal64Utils.isGreater(order.getTotalExecutedQuantity(), Decimal64Utils.ZERO))
            result.append("Filled: ").append(Decimal64Utils.toString(order.getTotalExecutedQuantity())).append('/').
                append(Decimal64Utils.toString(order.getWorkingQuantity()));
        else
            result.append("Qty:").append(Decimal64Utils.toString(order.getWorkingQuantity()));

        // The max quantity is added only for live orders whose working quantity differs from it.
        if (!order.isFinal() && Decimal64Utils.isNotEqual(order.getWorkingQuantity(), order.getMaxOrderQuantity()))
            result.append(" (max:").append(Decimal64Utils.toString(order.getMaxOrderQuantity())).append(')');

        // For a parent, sums max and executed quantities over all children: children with max 100
        // and 50 and fills 30 and 0 give childFills:30/150, and with no fills
        // remainingChildQty:150.
        if (order.children != null) {
            long workingChildren = Decimal64Utils.ZERO;
            long filledChildren = Decimal64Utils.ZERO;

            for (int i = 0; i < order.children.size(); i++) {
                Order child = order.children.get(i);
                workingChildren = Decimal64Utils.add(workingChildren, child.getMaxOrderQuantity());
                filledChildren = Decimal64Utils.add(filledChildren, child.getTotalExecutedQuantity());
            }

            if (Decimal64Utils.isGreater(filledChildren, Decimal64Utils.ZERO))
                result.append(" childFills:").append(Decimal64Utils.toString(filledChildren)).append('/').append(Decimal64Utils.toString(workingChildren));
            else
                result.append(" remainingChildQty:").append(Decimal64Utils.toString(workingChildren));
        }

        // Remaining quantities appear only once something has executed; maxLeft only when it
        // differs from left.
        if (Decimal64Utils.isGreater(order.getTotalExecutedQuantity(), Decimal64Utils.ZERO)) {
            result.append(" left:").append(Decimal64Utils.toString(order.getRemainingQuantity()));
            if (Decimal64Utils.isNotEqual(order.getRemainingQuantity(), order.getMaxRemainingQuantity()))
                result.append(" maxLeft:").append(Decimal64Utils.toString(order.getMaxRemainingQuantity()));
        }

        result.append("\n");
    }

    /**
     * Decides which messages belong to the debugged order graph. IDs without ':' are partial
     * (order ID only), and IDs with ':' are composite SourceID:OrderID keys. The set grows as
     * matching messages reveal related orders, so test has side effects and its results depend on
     * message order.
     */
    private static class OrderGraphFilter implements Predicate<TradeApiMessage> {
        private final char                  COMPOSITE_ID_SEPA = ':';

        private final Set<String>           filteredPartialOrderIds = new HashSet<>();

        private final Set<String>           filteredCompositeOrderIds = new HashSet<>();

        OrderGraphFilter(String... orderIds) {
            for (String orderId : orderIds)
                addRaw(orderId);
        }

        void addRaw(CharSequence orderId) {
            // TODO: use CharSequence keys
            if (CharSequenceUtil.indexOf(orderId, COMPOSITE_ID_SEPA) < 0)
                filteredPartialOrderIds.add(orderId.toString());
            else
                filteredCompositeOrderIds.add(orderId.toString());
        }

        void add(@Alphanumeric long sourceId, CharSequence orderId) {
            // TODO: use CharSequence keys
            filteredCompositeOrderIds.add(AlphanumericCodec.decode(sourceId) + COMPOSITE_ID_SEPA + orderId.toString());
        }

        @Override
        public boolean test(TradeApiMessage msg) {
            // Events are keyed by destination ID and requests by source ID, so an event matches a
            // key added from a request only when its destination ID equals that request's source
            // ID.
            if (msg instanceof OrderEvent) {
                OrderEvent oe = (OrderEvent)msg;
                if (test(oe.getDestinationId(), oe.getOrderId()))
                    return true;
            } else if (msg instanceof OrderNewRequest) {
                OrderNewRequest r = (OrderNewRequest) msg;
                if (test(r.getSourceId(), r.getOrderId()))
                    return true;
                // A new child of a tracked parent is added, so the child's later events and
                // requests match too.
                if (test(r.getParentSourceId(), r.getParentOrderId())) {
                    add(r.getSourceId(), r.getOrderId());
                    return true;
                }
            } else if (msg instanceof OrderReplaceRequest) {
                OrderReplaceRequest r = (OrderReplaceRequest) msg;
                if (test(r.getSourceId(), r.getOrderId()))
                    return true;
                // A replace of a tracked order adds the replacement order ID under the same
                // source, following the replace chain.
                if (test(r.getSourceId(), r.getOriginalOrderId())) {
                    add(r.getSourceId(), r.getOrderId());
                    return true;
                }
            } else if (msg instanceof OrderCancelRequest) {
                OrderCancelRequest r = (OrderCancelRequest) msg;
                if (test(r.getSourceId(), r.getOrderId()))
                    return true;
            }

            return false;
        }

        /**
         * Scratch buffer, cleared and refilled on each call to build the composite key being
         * compared.
         */
        private final AsciiStringBuilder    orderIdBuffer = new AsciiStringBuilder();

        private boolean test(@Alphanumeric long sourceId, CharSequence orderId) {
            if (orderId == null)
                return false;

            // With nothing to filter on, the first order seen is adopted; this is how the tool
            // follows the first order in the journal when started without an argument.
            if (filteredCompositeOrderIds.isEmpty() && filteredPartialOrderIds.isEmpty()) {
                add(sourceId, orderId);
                return true;
            }

            if (!CharSequenceUtil.isEmptyOrNull(orderId)) {
                if (!filteredPartialOrderIds.isEmpty()) {
                    // A partial ID is bound to the source of the first message carrying that order
                    // ID. It moves from the partial set into the composite set, so later messages
                    // must match the source too.
                    for(Iterator<String> iter = filteredPartialOrderIds.iterator(); iter.hasNext(); ) {
                        // TODO: use CharSequence compatible set
                        String partialOrderId = iter.next();
                        if (CharSequenceUtil.equals(partialOrderId, orderId)) {
                            add(sourceId, orderId);
                            iter.remove();
                            System.out.println("Will be using source " + AlphanumericCodec.decode(sourceId) + " for order " + partialOrderId);
                            return true;
                        }
                    }
                }

                // TODO: use CharSequence compatible set
                orderIdBuffer.clear();
                // Builds SourceID:OrderID in the buffer and compares it linearly against every
                // composite key.
                AlphanumericCodec.decode(sourceId, orderIdBuffer);
                orderIdBuffer.append(COMPOSITE_ID_SEPA);
                orderIdBuffer.append(orderId);

                for (String filteredOrderId : filteredCompositeOrderIds) {
                    // TODO: use CharSequence compatible set
                    if (CharSequenceUtil.equals(orderIdBuffer, filteredOrderId))
                        return true;
                }
            }

            return false;
        }
    }
}
