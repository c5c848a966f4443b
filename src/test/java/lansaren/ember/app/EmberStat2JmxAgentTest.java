/*
 * Creates counters files, starts a local ZabbixServer on a free port, and points
 * EmberStat2JmxAgent at it through the zabbix.url, zabbix.user and zabbix.pass system properties.
 * The first test checks that each counter becomes an MBean under lansaren.ember.stats whose Value
 * reads the live counter. It also checks that the template and host sent to Zabbix hold the
 * expected items, trigger, graph and template links. The second test gives two files that share a
 * counter name and checks what the template and graph keep.
 */
package lansaren.ember.app;

import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterManager;
import lansaren.zabbix.ZabbixServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EmberStat2JmxAgentTest {

    @TempDir
    Path work;

    /**
     * The platform MBean server and system properties live as long as the JVM, so beans and Zabbix
     * settings left by one test would clash with the names the next test registers.
     */
    @AfterEach
    void cleanUp() throws Exception {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName name : server.queryNames(new ObjectName("lansaren.ember.stats:*"), null))
            server.unregisterMBean(name);
        for (String key : new String[]{"zabbix.url", "zabbix.user", "zabbix.pass"})
            System.clearProperty(key);
    }

    @Test
    void publishesCountersAsBeansAndImportsTemplateAndHost() throws Exception {
        try (ZabbixServer zabbix = new ZabbixServer(0, "Admin", "zabbix");
             CounterManager counters = new CounterManager(work.resolve("counters.data"), 8)) {
            zabbix.start();
            final Counter rejects = counters.newCounter("Ember.Rejects");
            counters.newCounter("Gateway.FIX1.MessagesSent").set(7);
            rejects.set(3);
            // Set before the agent is built; the imports are read right after the constructor
            // returns, with no wait.
            System.setProperty("zabbix.url", "http://127.0.0.1:" + zabbix.getPort());
            System.setProperty("zabbix.user", "Admin");
            System.setProperty("zabbix.pass", "zabbix");

            // ember1 becomes the Zabbix host name, and E1 becomes the "Process E1 Stats" template.
            // The sent graph takes every bean whose name matches .*Sent, here only
            // Gateway.FIX1.MessagesSent.
            new EmberStat2JmxAgent(ConfigFactory.parseString("graphs.sent.keys = [\".*Sent\"]"), "ember1",
                    new String[]{work.resolve("counters.data").toString()}, new String[]{"E1"});

            final MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            final ObjectName name = new ObjectName("lansaren.ember.stats:name=Ember.Rejects");
            assertEquals(3L, beans.getAttribute(name, "Value"));
            // Reading 4 after the increment shows that the bean reads the counter on each access
            // rather than keeping the value from registration.
            rejects.increment();
            assertEquals(4L, beans.getAttribute(name, "Value"));
            assertEquals(7L, beans.getAttribute(new ObjectName("lansaren.ember.stats:name=Gateway.FIX1.MessagesSent"), "Value"));

            final String rejectsKey = "jmx[\"lansaren.ember.stats:name=Ember.Rejects\",Value]";
            final String sentKey = "jmx[\"lansaren.ember.stats:name=Gateway.FIX1.MessagesSent\",Value]";
            final Document template = parse(zabbix.getImports().get(0));
            // Order is checked exactly: the rejects bean, an Ember.Rejects.Rate item, then the
            // sent bean.
            assertEquals(Arrays.asList(rejectsKey, "Ember.Rejects.Rate", sentKey), texts(template, "//items/item/key"));
            // Only Ember.Rejects gets a trigger, which fires when its value changes; the
            // expression names the template it belongs to.
            assertEquals(Arrays.asList("{Process E1 Stats:" + rejectsKey + ".change()}>0"), texts(template, "//triggers/trigger/expression"));
            // The union XPath yields nodes in document order: the graph name, then its single item
            // key.
            assertEquals(Arrays.asList("sent", sentKey), texts(template, "//graphs/graph/name | //graph_items//key"));

            final Document host = parse(zabbix.getImports().get(1));
            // The host ember1 links both the process template and Template OS Linux.
            assertEquals(Arrays.asList("ember1", "Process E1 Stats", "Template OS Linux"), texts(host, "//hosts/host/host | //hosts/host/templates//name"));
        }
    }

    @Test
    void graphsLeaveOutALabelWhoseBeanIsNotRegistered() throws Exception {
        try (ZabbixServer zabbix = new ZabbixServer(0, "Admin", "zabbix");
             CounterManager first = new CounterManager(work.resolve("counters1.data"), 8);
             CounterManager second = new CounterManager(work.resolve("counters2.data"), 8)) {
            zabbix.start();
            first.newCounter("Ember.Rejects");
            second.newCounter("Ember.Rejects");
            second.newCounter("Gateway.FIX2.Rejects");
            System.setProperty("zabbix.url", "http://127.0.0.1:" + zabbix.getPort());
            System.setProperty("zabbix.user", "Admin");
            System.setProperty("zabbix.pass", "zabbix");

            new EmberStat2JmxAgent(ConfigFactory.parseString("graphs.rejects.keys = [\".*Rejects\"]"), "ember1",
                    new String[]{work.resolve("counters1.data").toString(), work.resolve("counters2.data").toString()},
                    new String[]{"E1", "E2"});

            // Bean names carry only the counter name, so Ember.Rejects from both files maps to the
            // same name. This template keeps only the counter unique to the second file, in its
            // items and in its graph.
            final String fix2Key = "jmx[\"lansaren.ember.stats:name=Gateway.FIX2.Rejects\",Value]";
            final Document template = parse(zabbix.getImports().get(1));
            assertEquals(Arrays.asList(fix2Key), texts(template, "//items/item/key"));
            assertEquals(Arrays.asList(fix2Key), texts(template, "//graph_items//key"));
        }
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Returns the trimmed text of each node the XPath selects, in document order.
     */
    private static List<String> texts(Document document, String path) throws Exception {
        final NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            result.add(nodes.item(i).getTextContent().trim());
        return result;
    }
}
