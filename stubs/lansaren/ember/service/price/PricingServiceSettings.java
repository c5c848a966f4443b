// Stand-in for the server's pricing service: which TimeBase streams or topics carry live prices.
package lansaren.ember.service.price;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;

import java.util.ArrayList;
import java.util.List;

public class PricingServiceSettings {
    @Optional
    protected LiveSubscription liveSubscription = new LiveSubscription();

    /** Currency rates convert to and from this currency. */
    @Optional
    protected String mainCurrency = "USD";

    public LiveSubscription getLiveSubscription() {
        return liveSubscription;
    }

    public void setLiveSubscription(LiveSubscription liveSubscription) {
        this.liveSubscription = liveSubscription;
    }

    public String getMainCurrency() {
        return mainCurrency;
    }

    public void setMainCurrency(String mainCurrency) {
        this.mainCurrency = mainCurrency;
    }

    public void validate() {
        AlphanumericCodec.verifyNotEmpty(mainCurrency);
        if (!liveSubscription.streams.isEmpty() && !liveSubscription.topics.isEmpty()) {
            throw new IllegalArgumentException("Pricing live subscription takes either streams or topics, not both");
        }
    }

    public boolean hasLiveSubscription() {
        return hasLiveStreamSubscription() || !liveSubscription.topics.isEmpty();
    }

    public boolean hasLiveStreamSubscription() {
        return !liveSubscription.streams.isEmpty();
    }

    public static class LiveSubscription {
        @Optional
        protected List<String> streams = new ArrayList<>();

        @Optional
        protected List<String> topics = new ArrayList<>();

        public List<String> getStreams() {
            return streams;
        }

        public void setStreams(List<String> streams) {
            this.streams = streams;
        }

        public List<String> getTopics() {
            return topics;
        }

        public void setTopics(List<String> topics) {
            this.topics = topics;
        }
    }
}
