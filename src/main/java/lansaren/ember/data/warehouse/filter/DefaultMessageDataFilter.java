/*
 * Decides whether a trade message is recorded by combining two optional checks: a set of message
 * classes chosen from TypeInclusion, and an AlphanumericFilter on the message's source key. Both
 * checks must pass. A check left null is skipped, so a filter built with two nulls accepts every
 * message. Each enum constant builds its class set once from the listed classes, and a message
 * matches only by its exact runtime class.
 */
package lansaren.ember.data.warehouse.filter;

import lansaren.ember.message.trade.MutableOrderCancelEvent;
import lansaren.ember.message.trade.MutableOrderCancelRejectEvent;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingCancelEvent;
import lansaren.ember.message.trade.MutableOrderPendingNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingReplaceEvent;
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableOrderRestateEvent;
import lansaren.ember.message.trade.MutableOrderStatusEvent;
import lansaren.ember.message.trade.MutableOrderTradeCancelEvent;
import lansaren.ember.message.trade.MutableOrderTradeCorrectEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.TradeApiMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public class DefaultMessageDataFilter implements Predicate<TradeApiMessage> {

    /**
     * Null means no restriction on the message class.
     */
    private final TypeInclusion             type;
    /**
     * Null means no restriction on the source key.
     */
    private final AlphanumericFilter        source;


    public DefaultMessageDataFilter(TypeInclusion type, AlphanumericFilter source) {
        this.type = type;
        this.source = source;
    }


    @Override
    public boolean test(TradeApiMessage message) {

        // The type is checked first, so the source key is extracted only for messages of an
        // included class.
        if (this.type != null && !this.type.includes(message))
            return false;

        if (this.source != null && !this.source.test(message))
            return false;

        return true;
    }

    /**
     * Named sets of concrete mutable message classes: EVENTS lists order events, and TRADES lists
     * only the trade report, trade cancel and trade correct events, which is a subset of EVENTS.
     */
    public enum TypeInclusion {
        EVENTS(
            MutableOrderPendingNewEvent.class,
            MutableOrderNewEvent.class,
            MutableOrderRejectEvent.class,

            MutableOrderPendingCancelEvent.class,
            MutableOrderCancelEvent.class,
            MutableOrderCancelRejectEvent.class,

            MutableOrderPendingReplaceEvent.class,
            MutableOrderReplaceEvent.class,
            MutableOrderReplaceRejectEvent.class,

            MutableOrderTradeReportEvent.class,
            MutableOrderTradeCancelEvent.class,
            MutableOrderTradeCorrectEvent.class,

            MutableOrderStatusEvent.class,
            MutableOrderRestateEvent.class
        ),
        TRADES(
            MutableOrderTradeReportEvent.class,
            MutableOrderTradeCancelEvent.class,
            MutableOrderTradeCorrectEvent.class
        );

        private final Set<Class<? extends TradeApiMessage>> types;

        @SafeVarargs
        TypeInclusion(Class<? extends TradeApiMessage> ... types) {
            // The classes are copied into a HashSet, so includes is a hash lookup rather than a
            // scan.
            this.types = new HashSet<>(Arrays.asList(types));
        }

        public boolean includes(TradeApiMessage message) {
            // getClass() is matched exactly, so a subclass of a listed class, or another
            // implementation of the same message interface, is not included; requests match
            // neither set.
            return this.types.contains(message.getClass());
        }

    }
}
