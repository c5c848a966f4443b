// Stand-in for the gateway framework: numbered test clients on consecutive ports.
package lansaren.ember.service.gateway.clientdb.test;

import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;

import lansaren.gflog.LogFactory;

import java.util.ArrayList;
import java.util.List;

public final class TestGatewayClientDatabaseFactory {

    private TestGatewayClientDatabaseFactory() {
    }

    /**
     * Client i (from 1) gets id i, SenderCompID compIdPrefix + i and port basePort + i - 1.
     * @param gatewayName the gateway the clients are for; it only names them in the log
     */
    public static List<GatewayClientInfo> createClientSet(String gatewayName, String remoteAddress, int basePort, String compIdPrefix, int count) {
        List<GatewayClientInfo> clients = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            GatewayClientInfo client = new GatewayClientInfo();
            client.setId(i);
            client.setSenderCompId(compIdPrefix + i);
            client.setPort(basePort + i - 1);
            client.setRemoteAddress(remoteAddress);
            clients.add(client);
        }
        LogFactory.getLog(TestGatewayClientDatabaseFactory.class).info("Gateway %s: %s test clients %s1.. on ports %s..")
            .with(gatewayName).with(count).with(compIdPrefix).with(basePort);
        return clients;
    }
}
