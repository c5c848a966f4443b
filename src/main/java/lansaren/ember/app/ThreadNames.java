/*
 * Fixed thread name strings for the logger, replicator, trade engine, connectors, gateways, FIX
 * agent, drop copy, pricing, algorithms, message bus and network components. The constants whose
 * names end in PREFIX hold values that end with a hyphen, unlike the others.
 */
package lansaren.ember.app;

public class ThreadNames {

    public static final String LOGGER = "logger";
    public static final String REPLICATOR = "replicator";
    public static final String COORDINATOR = "coordinator";
    public static final String TRADE_ENGINE = "trade-engine";
    public static final String JOURNAL_SWAPPER = "journal-swapper";
    public static final String TRADE_CONNECTOR_PREFIX = "connector-";
    public static final String TRADE_GATEWAY_PREFIX = "trade-gwy-";
    public static final String MARKET_DATA_GATEWAY_PREFIX = "marketdata-gwy-";
    public static final String FIX_AGENT = "fix-agent";
    public static final String GATEWAY_AUTHENTICATOR = "gateway-authenticator";
    public static final String DROP_COPY_PREFIX = "drop-copy-";
    public static final String PRICING_SERVICE = "pricing-service";
    public static final String INSTRUMENT_UPDATER = "instrument-updater";
    public static final String ALGORITHM_PREFIX = "algorithm-";
    public static final String TRADE_VOLUME_CALCULATOR = "trade-volume-calc";
    public static final String MESSAGE_BUS = "message-bus";
    public static final String MESSAGE_BUS_INPUT_DISPATCHER = "message-bus-input-dispatcher";

    /**
     * Names for the sender, receiver, conductor and shared threads of the Aeron media driver, and
     * for the Aeron client conductor.
     */
    public static final String AERON_DRIVER_SENDER = "aeron-driver-sender";
    public static final String AERON_DRIVER_RECEIVER = "aeron-driver-receiver";
    public static final String AERON_DRIVER_CONDUCTOR = "aeron-driver-conductor";
    public static final String AERON_DRIVER_SHARED_NETWORK = "aeron-driver-shared-network";
    public static final String AERON_DRIVER_SHARED = "aeron-driver-shared";
    public static final String AERON_CLIENT_CONDUCTOR = "aeron-client-conductor";
    public static final String NETWORK_HEALTHCHECK = "network-healthcheck";
}
