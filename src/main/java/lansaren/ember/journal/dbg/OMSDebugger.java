/*
 * Replays the order journal through an order processor and pauses at breakpoints so the user can
 * type debugger commands on standard input. The journal reader hands each record to accept, which
 * dispatches order requests and events into OMSOrderProcessor. The processor's subscriber, and its
 * restate override, call handleNextMessage, which counts the step, records the message and checks
 * the breakpoints. DbgCommandParser turns typed lines into commands, which call back into the
 * package-private methods here to inspect orders and manage breakpoints. main installs a step
 * breakpoint before run starts, and at the end of the journal the prompt stays open until done is
 * set.
 */
package lansaren.ember.journal.dbg;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.OrderMessageDispatcher;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.op.EnrichedOrder;
import lansaren.ember.service.op.EnrichingOrderProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * OMS Debugger
 */
@SuppressWarnings("unused")
public class OMSDebugger implements AutoCloseable, Consumer<Object> {
    /**
     * When true, executeCommands also prints the stack trace of a failed command, not just its
     * message.
     */
    private static final boolean DEBUG = false;

    private final DbgCommandParser parser;
    private final Scanner input;
    private final EmberBinaryJournalReader reader;
    /**
     * The message of the current step, set in handleNextMessage and read by breakpoint checks and
     * printStepInfo; null until the first step.
     */
    private TradeApiMessage lastMessage;
    private final OMSOrderProcessor processor;
    private final OrderMessageDispatcher dispatcher;
    /**
     * User breakpoints, kept in the order added; addBreakPoint gives them ascending indexes.
     */
    private final List<BreakPoint> breakPoints = new ArrayList<>();
    /**
     * Replaced as a whole by setStepBreakPoints and checked after the user breakpoints; null means
     * there are none.
     */
    private BreakPoint[] stepBreakPoints = null;
    /**
     * Counts only messages that reached handleNextMessage while not done, not every journal
     * record.
     */
    private long stepCounter = 0;
    /**
     * Set by close; it ends the run loop and makes handleNextMessage ignore later messages.
     */
    private boolean done = false;

    public OMSDebugger() {
        final Config config = EmberConfig.load();
        reader = EmberAppHelper.createObjectJournalReader(config);
        // handleNextMessage is the processor's callback, so stepping is driven by messages passing
        // through the processor.
        processor = new OMSOrderProcessor(this::handleNextMessage);
        dispatcher = new OrderMessageDispatcher(processor);
        input = new Scanner(System.in);
        // The parser gets this debugger so parsed commands can read orders and change breakpoints.
        parser = new DbgCommandParser(this);
    }

    @Override
    public void close() throws Exception {
        // done is set before the reader closes, so the run loop stops and late callbacks are
        // ignored.
        done = true;
        if (reader != null)
            reader.close();
    }

    private void run() {
        long lastStep = 0;
        while (!done) {
            // read returns false when no record is delivered; after the prompt returns, the loop
            // tries reading again unless done was set.
            if (!reader.read(this)) {
                // Step info is printed only when steps happened since the last end-of-journal
                // prompt, so repeated prompts don't print it twice.
                if (lastStep != stepCounter) {
                    printStepInfo(null);
                    lastStep = stepCounter;
                }
                System.out.println("*** End of Journal ***");
                executeCommands(); // enter commands that access orders and other state, before closing the app
            }
        }
    }

    @Override
    public void accept(Object o) {
        // Only order requests and events reach the dispatcher; a failing message is reported and
        // replay goes on with the next record.
        if (o instanceof OrderRequest || o instanceof OrderEvent) {
            try {
                dispatcher.dispatch((TradeApiMessage) o);
            } catch (Exception ex) {
                System.err.println("Failed to handle message: " + o);
                ex.printStackTrace();
            }
        }
    }

    private void handleNextMessage(ApiMessage lastMessage) {
        if (done) {
            // User terminated debugging session
            return;
        }

        stepCounter++;
        // The cast assumes the processor only forwards trade messages.
        this.lastMessage = (TradeApiMessage) lastMessage;

        // A match prints the step with that breakpoint's condition and blocks in the prompt until
        // a command lets replay resume.
        BreakPoint bp = atBreakPoint();
        if (bp != null) {
            printStepInfo(bp.getCondition());
            executeCommands(); // enter debugger commands
        }
    }

    /**
     * Appends length '=' characters, for example 3 gives "===", and returns the same builder for
     * chaining.
     */
    private static StringBuilder appendLine(StringBuilder sb, int length) {
        for (int i = 0; i < length; i++)
            sb.append("=");
        return sb;
    }

    /**
     * Events are looked up by destination id and requests by source id, each with the message's
     * order id; any other message type gives null.
     */
    private OMSOrder getOrder(TradeApiMessage message) {
        OMSOrder order = null;
        if (message instanceof OrderEvent) {
            final OrderEvent event = (OrderEvent) message;
            order = processor.find(event.getDestinationId(), event.getOrderId());
        } else if (message instanceof OrderRequest) {
            final OrderRequest request = (OrderRequest) message;
            order = processor.find(request.getSourceId(), request.getOrderId());
        }
        return order;
    }

    OMSOrder getOrder(@Alphanumeric long sourceId, String orderId) {
        return processor.find(sourceId, orderId);
    }

    /**
     * @return non-null BreakPoint if we should break at this point; null if we should continue execution
     */
    private BreakPoint atBreakPoint() {
        // User breakpoints are checked before step breakpoints, and the first match wins, so its
        // condition is the one printed.
        for (BreakPoint bp : breakPoints) {
            if (bp.atBreakPoint(lastMessage, stepCounter))
                return bp;
        }
        if (stepBreakPoints != null) {
            for (BreakPoint bp : stepBreakPoints) {
                if (bp.atBreakPoint(lastMessage, stepCounter))
                    return bp;
            }
        }
        return null;
    }

    /**
     * Blank lines are skipped, a command whose execute returns true ends the prompt, and a failing
     * command prints its message and prompts again. Closing standard input exits the process with
     * status 0.
     */
    private void executeCommands() {
        commands:
        while (true) {
            System.out.print("==> ");
            if (!input.hasNextLine()) Runtime.getRuntime().exit(0);
            final String command = input.nextLine().trim();
            if (!command.isEmpty()) {
                try {
                    if (parser.parse(command).execute(System.out))
                        break commands;
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    if (DEBUG)
                        ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints the prompt and returns the next raw, untrimmed line; it blocks until the user
     * answers.
     */
    String confirm(String message) {
        System.out.print(message);
        return input.nextLine();
    }

    /**
     * Output starts like "[Step 5]    (order_id=ABC)"; the condition part is left out when
     * breakCondition is null, as at the end of the journal.
     */
    void printStepInfo(String breakCondition) {
        final StringBuilder sb = new StringBuilder();

        sb.append("[Step ").append(stepCounter).append("]");
        if (breakCondition != null)
            sb.append("    (").append(breakCondition).append(")");
        sb.append("\n");

        if (lastMessage != null) {
            sb.append("Message: ").append(lastMessage).append("\n");
            final OMSOrder order = getOrder(lastMessage);
            if (order != null)
                sb.append("Order: ").append(order).append("\n");
        }
        sb.append("Total number of active orders: ").append(getActiveOrdersCount()).append("\n");

        System.out.print(sb);
    }

    /**
     * A sourceId of 0 selects all sources; activeOnly chooses between the active orders and all
     * orders. null is passed as the visitor's second argument.
     */
    void iterateOrders(boolean activeOnly, long sourceId, BiPredicate<OMSOrder, Object> visitor) {
        if (activeOnly) {
            if (sourceId == 0) {
                processor.iterateActiveOrders(visitor, null);
            } else {
                processor.iterateActiveOrders(sourceId, visitor, null);
            }
        } else {
            if (sourceId == 0) {
                processor._iterateAllOrders(visitor, null);
            } else {
                processor._iterateAllOrders(sourceId, visitor, null);
            }
        }
    }

    /**
     * The visitor counts each active order and returns false; the one-element array lets the
     * lambda change the count.
     */
    int getActiveOrdersCount() {
        final int[] counter = {0};
        processor.iterateActiveOrders((o, c) -> {
            counter[0]++;
            return false;
        }, null);
        return counter[0];
    }

    /**
     * Replaces any earlier step breakpoints instead of adding to them.
     */
    void setStepBreakPoints(BreakPoint ... breakPoints) {
        stepBreakPoints = breakPoints;
    }

    /**
     * The new index is the last breakpoint's index plus one. With indexes 1, 2, 3, deleting 2
     * makes the next one 4, but deleting 3 makes it 3 again. An empty list restarts at 1.
     */
    void addBreakPoint(BreakPoint breakPoint) {
        int nextIndex = 1;
        if (breakPoints.size() > 0) {
            nextIndex = breakPoints.get(breakPoints.size() - 1).getIndex() + 1;
        }
        breakPoint.setIndex(nextIndex);
        breakPoints.add(breakPoint);
    }

    /**
     * Read-only view of the live list, so later adds and deletes show through it.
     */
    List<BreakPoint> getBreakPoints() {
        return Collections.unmodifiableList(breakPoints);
    }

    /**
     * Removes and returns the first breakpoint with this index, or null if none has it.
     */
    BreakPoint deleteBreakPoint(int index) {
        for (int i = 0; i < breakPoints.size(); i++) {
            if (breakPoints.get(i).getIndex() == index) {
                return breakPoints.remove(i);
            }
        }
        return null;
    }

    void clearBreakPoints() {
        breakPoints.clear();
    }

    long getStepCounter() {
        return stepCounter;
    }

    public static void main(String[] args) throws Exception {
        try (OMSDebugger debugger = new OMSDebugger()) {
            debugger.setStepBreakPoints(BreakPoint.createStepBreakPoint(1));
            debugger.run();
        }
    }

    /**
     * Sends each of the four order request callbacks to onMessage, which feeds the consumer given
     * to the constructor.
     */
    private static class EventSubscriber extends MultiplexedSubscriber implements OrderMessageHandler {

        EventSubscriber(Consumer<ApiMessage> consumer) {
            super(consumer);
        }

        @Override
        public void onNewOrderRequest(OrderNewRequest request) {
            onMessage(request);
        }

        @Override
        public void onReplaceOrderRequest(OrderReplaceRequest request) {
            onMessage(request);
        }

        @Override
        public void onCancelOrderRequest(OrderCancelRequest request) {
            onMessage(request);
        }

        public void onOrderStatusRequest(OrderStatusRequest request) {
            onMessage(request);
        }
    }

    /**
     * toString adds the destination and exchange ids decoded from their alphanumeric codes, time
     * in force, filled and remaining quantities, and markers for pending cancel or replace.
     * Long.MIN_VALUE is treated as no exchange. First and Last ids appear only when they differ
     * from the working order.
     */
    static class OMSOrder extends EnrichedOrder {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString()).append("=>(").append(AlphanumericCodec.decode(getDestinationId())).append(")");
            if (getExchangeId() != Long.MIN_VALUE)
                sb.append(", Exchange: ").append(AlphanumericCodec.decode(getExchangeId()));
            sb.append(", TimeInForce: ").append(getFirstOrder().getTimeInForce());
            sb.append(", Filled: ").append(Decimal64Utils.toString(getTotalExecutedQuantity()));
            sb.append(", Remaining: ").append(Decimal64Utils.toString(getRemainingQuantity()));
            if (getWorkingOrder() != getFirstOrder())
                sb.append(" First:").append(getFirstOrder().getOrderId());
            if (getWorkingOrder() != getLastOrder())
                sb.append(" Last:").append(getLastOrder().getOrderId());
            if (getParentOrderId() != null)
                sb.append(", Parent: ").append(getParentOrderId());
            if (isCancelPending())
                sb.append(", Canceling!");
            if (isReplacePending())
                sb.append(", Replacing!");
            return sb.toString();
        }
    }

    /**
     * The restate override calls super first, so the order's state already reflects the event when
     * handleNextMessage checks breakpoints.
     */
    private static class OMSOrderProcessor extends EnrichingOrderProcessor<OMSOrder> {
        private final Consumer<ApiMessage> consumer;

        OMSOrderProcessor(Consumer<ApiMessage> consumer) {
            super(new EventSubscriber(consumer), OMSOrder::new, null, OrdersCacheSettings.makeDefault());
            this.consumer = consumer;
        }

        @Override
        public void onOrderRestateEvent(OrderRestateEvent event) {
            super.onOrderRestateEvent(event);
            consumer.accept(event);
        }
    }
}
