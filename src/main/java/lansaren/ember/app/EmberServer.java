/*
 * Holds the running server's components and drives their lifecycle. open() starts the service,
 * gateway authenticator, agent and exchange fees provider, and in standalone mode then sends the
 * service a LEADER node-status event, since no cluster election will. close() first asks the
 * service to stop and waits up to the shutdown timeout. It then closes every component, including
 * the Aeron client, media driver and security master, which this class closes but does not open,
 * and closes the TickDB last on its own.
 */
package lansaren.ember.app;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.OpenHelper;
import lansaren.efix.agent.Agent;
import lansaren.ember.service.EmberServiceProxy;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticator;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.TickDB;
import lansaren.securitymaster.InstrumentMetadataProvider;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;

import java.util.concurrent.TimeUnit;

public class EmberServer implements Disposable {

	protected static final Log LOG = LogFactory.getLog(EmberServer.class);

	protected final EmberServiceProxy service;
	protected final TickDB timebase;
	protected final boolean standalone;

	protected final MediaDriver aeronDriver;
	protected final Aeron aeronClient;

	protected final Agent agent;
	protected final GatewayAuthenticator gatewayAuthenticator;

	protected final long shutdownTimeout;

	protected final InstrumentMetadataProvider securityMaster;
	protected final ExchangeFeesProvider exchangeFeesProvider;

	public EmberServer(
		boolean standalone,
		EmberServiceProxy service,
		TickDB timebase,
		MediaDriver aeronDriver,
		Aeron aeronClient,
		Agent agent,
		GatewayAuthenticator gatewayAuthenticator,
		InstrumentMetadataProvider securityMaster,
		ExchangeFeesProvider exchangeFeesProvider,
		long shutdownTimeout)
	{
		this.service = service;
		this.timebase = timebase;
		this.standalone = standalone;

		this.aeronDriver = aeronDriver;
		this.aeronClient = aeronClient;
		this.agent = agent;
		this.gatewayAuthenticator = gatewayAuthenticator;

		this.securityMaster = securityMaster;
		this.exchangeFeesProvider = exchangeFeesProvider;

		this.shutdownTimeout = shutdownTimeout;
	}

	@Override
	public void open() {
		// The service is opened before the authenticator, agent and fees provider; the standalone
		// LEADER event is sent only after all of them are opened.
		OpenHelper.open(
			this.service,
			this.gatewayAuthenticator,
			this.agent,
			this.exchangeFeesProvider
		);

		if (standalone) {
			// no cluster election in standalone mode, so act as LEADER
			simulateLeaderEvent();
		}
	}

	@Override
	public void close() {
		shutdown();

		// Closing order roughly reverses opening: the agent and authenticator go before the
		// service, and Aeron client before its media driver.
		CloseHelper.close(
			this.agent,
			this.gatewayAuthenticator,
			this.service,
			this.aeronClient,
			this.aeronDriver,
			this.securityMaster,
			this.exchangeFeesProvider
		);

		// The timebase is closed in a separate call after all other components have been closed.
		CloseHelper.close(this.timebase);
	}

	private void simulateLeaderEvent() {
		LOG.info("Standalone mode: simulating node status LEADER event");
		MutableNodeStatusEvent standalone = new MutableNodeStatusEvent();
		standalone.setNodeStatus(NodeStatus.LEADER);
		service.onNodeStatusEvent(standalone);
	}

	private void shutdown() {
		LOG.info("Shutdown in progress. Graceful timeout: %s ms.").with(shutdownTimeout);

		this.service.signalToClose();

		// If the service does not finish within shutdownTimeout milliseconds, only a warning is
		// logged; close() then proceeds to close components regardless.
		if (!this.service.awaitClose(shutdownTimeout, TimeUnit.MILLISECONDS)) {
			LOG.warn("Shutdown in progress. Graceful timeout expired: %s ms. Forcibly shutting down. Forceful timeout: %s ms.")
				.with(shutdownTimeout).with(shutdownTimeout);
		}
	}

}
