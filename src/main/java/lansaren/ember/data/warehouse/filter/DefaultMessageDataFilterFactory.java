/*
 * Builds a DefaultMessageDataFilter from an optional TypeInclusion and an optional
 * AlphanumericFilterFactory, and wires the source filter to a key that depends on the message's
 * direction. Each create call builds a new filter from the current settings.
 */
package lansaren.ember.data.warehouse.filter;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.message.trade.TradeApiEvent;
import lansaren.ember.message.trade.TradeApiMessage;

public class DefaultMessageDataFilterFactory implements Factory<DefaultMessageDataFilter> {
    @Optional private DefaultMessageDataFilter.TypeInclusion         inclusion;
    @Optional private AlphanumericFilterFactory source;

    public DefaultMessageDataFilter.TypeInclusion getInclusion() {
        return this.inclusion;
    }

    public void setInclusion(DefaultMessageDataFilter.TypeInclusion inclusion) {
        this.inclusion = inclusion;
    }

    public void setSource(AlphanumericFilterFactory source) {
        this.source = source;
    }


    @Override
    public DefaultMessageDataFilter create() {
        // With no source factory, or with a factory that has no lists (its create returns null),
        // the source check is off.
        AlphanumericFilter sourceFilter = this.source == null ?
                null :
                this.source.create(DefaultMessageDataFilterFactory::getSource);

        return new DefaultMessageDataFilter(this.inclusion, sourceFilter);
    }


    /**
     * Events are keyed by destination id and other messages by source id; for example, a filter
     * that includes X passes requests sent from X and events sent to X.
     */
    private static long getSource(TradeApiMessage message) {
        return message instanceof TradeApiEvent ? message.getDestinationId() : message.getSourceId();
    }

}
