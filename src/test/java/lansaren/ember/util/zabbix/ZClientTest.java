/*
 * Runs ZClient against an in-process ZabbixServer, a fresh one started before each test and closed
 * after it, with the client pointed at its JSON-RPC path. The tests import templates and hosts
 * built as XML by TemplateBuilder. They then inspect both the client's answers and the import
 * documents the server records, in order, through getImports.
 */
package lansaren.ember.util.zabbix;

import lansaren.zabbix.ZabbixServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class ZClientTest {

    private ZabbixServer server;
    private ZClient client;

    @BeforeEach
    void start() throws Exception {
        server = new ZabbixServer(0, "Admin", "secret");
        server.start();
        // The port is read after start(), since the constructor was given 0.
        client = new ZClient("http://localhost:" + server.getPort() + "/zabbix/api_jsonrpc.php");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void importsTemplateAndHost() throws Exception {
        assertFalse(client.apiVersion().isEmpty());
        assertTrue(client.login("Admin", "secret"));
        String[] groups = {"QuantServer"};
        String items = TemplateBuilder.createJMXItem("Ember.Rejects", "lansaren.ember.stats:name=Ember.Rejects", "5s", "1w")
                + TemplateBuilder.createJMXItem("Ember.Role", "lansaren.ember.stats:name=Ember.Role", "1s", "1w");
        String template = TemplateBuilder.createTemplate("Process Ember Stats", groups, items);
        assertTrue(client.configurationImport(TemplateBuilder.createExportTemplate(groups, new String[]{template}, null, null, null),
                new String[]{"groups", "items", "templates"}));
        // The host links the template imported above; the result of its import is not asserted,
        // but hostExists below must see the host.
        String host = TemplateBuilder.createHost("127.0.0.1", 8050, 8053, "ember1", "", new String[]{"Process Ember Stats", "Template OS Linux"}, groups);
        client.configurationImport(TemplateBuilder.createExportTemplate(groups, null, new String[]{host}, null, null), new String[]{"hosts", "templateLinkage"});

        assertTrue(client.hostExists("ember1"));
        assertTrue(client.hostgroupExists("QuantServer"));
        // Two imports were recorded with the template first, so index 0 holds both items; the
        // second item's key is expected as jmx["<object name>",Value].
        assertEquals(2, server.getImports().size());
        NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(server.getImports().get(0)))).getElementsByTagName("key");
        assertEquals(2, keys.getLength());
        assertEquals("jmx[\"lansaren.ember.stats:name=Ember.Role\",Value]", keys.item(1).getTextContent());
    }

    @Test
    void sendsNonAsciiTextIntact() {
        client.login("Admin", "secret");
        String[] groups = {"Händler"};
        String template = TemplateBuilder.createTemplate("Vorlage Übersicht", groups, "");
        // Group and template names with umlauts must reach the server's recorded XML unchanged,
        // which exposes any lossy character encoding in the request.
        assertTrue(client.configurationImport(TemplateBuilder.createExportTemplate(groups, new String[]{template}, null, null, null),
                new String[]{"groups", "templates"}));
        assertTrue(server.getImports().get(0).contains("<name>Händler</name>"), server.getImports().get(0));
        assertTrue(server.getImports().get(0).contains("Vorlage Übersicht"), server.getImports().get(0));
    }

    @Test
    void errorsAreRaised() {
        // A wrong password must raise an exception whose message carries the server's wording, and
        // a call made before any successful login must fail too.
        RuntimeException e = assertThrows(RuntimeException.class, () -> client.login("Admin", "wrong"));
        assertTrue(e.getMessage().contains("incorrect"), e.getMessage());
        assertThrows(RuntimeException.class, () -> client.hostgroupCreate("G"));

        client.login("Admin", "secret");
        String groupId = client.hostgroupCreate("G");
        assertFalse(client.hostExists("h"));
        client.hostCreate("h", groupId);
        assertTrue(client.hostExists("h"));
        // Creating an existing host a second time must fail.
        assertThrows(RuntimeException.class, () -> client.hostCreate("h", groupId));
        String host = TemplateBuilder.createHost("127.0.0.1", 1, 2, "h2", "", new String[]{"No Such Template"}, new String[]{"G"});
        // Importing a host linked to an unknown template must fail and leave no host h2 behind.
        assertThrows(RuntimeException.class, () -> client.configurationImport(TemplateBuilder.createExportTemplate(null, null, new String[]{host}, null, null), new String[]{"hosts"}));
        assertFalse(client.hostExists("h2"));
    }
}
