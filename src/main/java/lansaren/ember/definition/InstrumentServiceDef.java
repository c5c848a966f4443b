/*
 * Holds settings for an instrument service: a subscription, an idle strategy, a reconnect delay
 * and the useCentralSMD flag, each exposed through a getter and setter pair. The nested
 * SubscriptionDef carries a stream name, an optional filter string and the skipInstrumentsWithDots
 * flag, and turns that flag into a predicate over symbols. Nothing here validates or combines the
 * fields, so callers read them only after they have been set.
 */
package lansaren.ember.definition;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;

import java.util.function.Predicate;

public class InstrumentServiceDef {

    @Required
    protected SubscriptionDef   subscription;

    @Required
    protected IdleStrategyDef   idleStrategy;

    @Required
    protected DelayDef   reconnectDelay;

    @Optional
    protected boolean   useCentralSMD = true;

    public SubscriptionDef getSubscription() {
        return subscription;
    }

    public void setSubscription(SubscriptionDef subscription) {
        this.subscription = subscription;
    }

    public IdleStrategyDef getIdleStrategy() {
        return idleStrategy;
    }

    public void setIdleStrategy(IdleStrategyDef idleStrategy) {
        this.idleStrategy = idleStrategy;
    }

    public DelayDef getReconnectDelay() {
        return reconnectDelay;
    }

    public void setReconnectDelay(DelayDef reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }

    public boolean isUseCentralSMD() {
        return useCentralSMD;
    }

    public void setUseCentralSMD(boolean useCentralSMD) {
        this.useCentralSMD = useCentralSMD;
    }

    public static class SubscriptionDef {

        @Required
        protected String    stream;

        @Optional
        protected String    filter;

        @Optional
        private boolean     skipInstrumentsWithDots = true;


        public boolean isSkipInstrumentsWithDots() {
            return skipInstrumentsWithDots;
        }

        public void setSkipInstrumentsWithDots(boolean skipInstrumentsWithDots) {
            this.skipInstrumentsWithDots = skipInstrumentsWithDots;
        }

        /**
         * Builds a new predicate from the flag's value at call time, so a later setter call does
         * not change predicates already returned. Example: with the flag true, "ABC.D" is rejected
         * and "ABC" accepted; with it false, both pass.
         */
        public Predicate<CharSequence> getInstrumentFilter() {
            if (skipInstrumentsWithDots) {
                return symbol -> !CharSequenceUtil.contains(symbol, '.');
            }
            else {
                return symbol -> true;
            }
        }

        public String getStream() {
            return stream;
        }

        public void setStream(String stream) {
            this.stream = stream;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }
    }
}
