/*
 * Publishes the counters of one or more Ember counter files as JMX MBeans and builds matching
 * Zabbix monitoring configuration through the Zabbix JSON-RPC API. main parses the command line
 * and the graph configuration, then hands the counter files to the constructor. For each file, the
 * constructor waits until the file's counter set stops growing, registers one MBean per counter
 * label on the platform MBean server, and imports a template named after the process id that holds
 * items, alert triggers and graphs. It then imports one host linked to all those templates. run
 * blocks until a shutdown signal and then releases the beans and readers that the constructor kept
 * in counters and readers.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigValue;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.counter.CounterReader;
import lansaren.ember.util.zabbix.TemplateBuilder;
import lansaren.ember.util.zabbix.ZClient;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class EmberStat2JmxAgent {
    /**
     * Milliseconds the counter set must stay unchanged in waitForStart; the error message prints
     * it as seconds, 5000 / 1000 = 5.
     */
    public static final int                 WAIT_TIMEOUT            = 5000;

    /**
     * Management interface handed to StandardMBean, so JMX exposes Description and Value as
     * read-only attributes.
     */
    public interface ValueBean extends DynamicMBean {
        String                  getDescription();
        long                    getValue();
    }

    /**
     * Adapts one counter of a CounterReader to JMX. It holds only the reader and the counter id,
     * so every read of Value goes back to the reader and shows the current count, not a copy taken
     * at registration.
     */
    public static class JMXValueBean extends StandardMBean implements ValueBean {
        private final CounterReader         reader;
        private final int                   id;
        /**
         * Set after construction with the counter's label; null until then.
         */
        private       String                description;

        public JMXValueBean(CounterReader reader, int id) throws NotCompliantMBeanException {
            super(ValueBean.class);

            this.reader = reader;
            this.id = id;
        }

        @Override
        public String                   getDescription() {
            return description;
        }

        public void               setDescription(String description) {
            this.description = description;
        }

        @Override
        public long                     getValue() {
            return reader.getCounterValue(id);
        }

        @Override
        public String toString() {
            return "JMXValueBean{" +
                    "id=" + id +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * Names of every registered bean, kept so run can unregister them at shutdown.
     */
    private final ArrayList<ObjectName>     counters                = new ArrayList<>();
    /**
     * One reader per counter file; each must stay open while its beans are registered, since
     * getValue reads through it.
     */
    private final ArrayList<CounterReader>  readers                 = new ArrayList<>();
    private MBeanServer                     mbs;

    /**
     * Counter names that get an alert trigger and a .Rate item. A label matches when it equals an
     * entry or when the part after its last dot does, so Gateway.Errors matches through Errors,
     * while Ember.Rejects matches only as the whole label.
     */
    private static final HashSet<String>    ALERT_KEYWORDS      = new HashSet<String>() {{
        add("ConnectionsRejected");
        add("InboundThrottle");
        add("DelayedDisconnectsTotal");
        add("OutboundBackPressureDisconnects");
        add("InboundBackPressureDisconnects");
        add("SendQueueBackPressure");
        
        add("ProxyFailedOffers");

        add("MDPublishFailure");
        add("TradePublishFailure");
        add("OtherMessagePublishFailure");
        add("MDPublishDelayBackPressure");

        add("Errors");

        add("Ember.Rejects");
        add("Ember.RiskVetos");
    }};

    private static final HashSet<String>    RATE_KEYWORDS       = new HashSet<String>() {{
        add("ConnectionsAccepted");
        add("ConnectionsActive");
        add("BytesReceived");
        add("BytesSent");

        add("MessagesReceived");
        add("MessagesSent");
        add("AppMessagesProcessed");
        add("FixMessagesProcessed");
        add("MarketDataUpdatesProcessed");
    }};


    /**
     * Needs the system property zabbix.url and exits the process with status 1 without it. files
     * and ids are parallel arrays of the same length, as built by main. Each Zabbix call blocks,
     * and any counter file whose counters do not settle within WAIT_TIMEOUT ends the process with
     * status 1.
     */
    public EmberStat2JmxAgent(Config config, String serverName, String[] files, String[] ids) throws IOException, InterruptedException {
        String zabbixUrl = System.getProperty("zabbix.url");
        String zabbixPath = System.getProperty("zabbix.path");
        String zabbixUsr = System.getProperty("zabbix.user");
        String zabbixPass = System.getProperty("zabbix.pass");
        // Both ports default to 8050 and 8053 and go only into the host definition; a non-numeric
        // value throws NumberFormatException.
        int zabbixAgentPort = Integer.parseInt(System.getProperty("zabbix.agent.port", "8050"));
        int zabbixJmxPort = Integer.parseInt(System.getProperty("zabbix.jmx.port", "8053"));
        if (zabbixUrl == null) {
            System.out.println("Zabbix Server URL is not defined (-Dzabbix.url)");
            System.exit(1);
        }
        if (zabbixPath == null)
            zabbixPath = "/zabbix/api_jsonrpc.php";

        ZClient zclient = new ZClient(zabbixUrl + zabbixPath);

        System.out.println("Zabbix Server version: " + zclient.apiVersion());
        zclient.login(zabbixUsr, zabbixPass);

        // Names of every template imported below, later linked to the host.
        ArrayList<String> templates = new ArrayList<>();
        String groups[] = new String[] {"QuantServer"};

        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            String id = ids[i];
            Path path = Paths.get(file);

            if (!waitForStart(path, WAIT_TIMEOUT)) {
                System.out.printf("Error: unable to get ember metrics from a file: %s during %d sec\n", file, (WAIT_TIMEOUT / 1000));
                System.exit(1);
            }

            StringBuilder items = new StringBuilder();
            StringBuilder triggers = new StringBuilder();
            StringBuilder graphs = new StringBuilder();

            CounterReader reader = new CounterReader(path);
            readers.add(reader);

            String name = "Process " + id + " Stats";
            // Reassigned once per file but always the same platform server, so run can unregister
            // every bean through this one field.
            mbs = ManagementFactory.getPlatformMBeanServer();
            // Only labels whose bean registered go here, and graph keys are matched only against
            // them.
            ArrayList<String> labels = new ArrayList<>();

            reader.forEach((counterId, label) -> {
                try {
                    JMXValueBean bean = new JMXValueBean(reader, counterId);
                    bean.setDescription(label);

                    // The label is the only key property, so a label already registered (for
                    // instance from another file) or one that is not a legal ObjectName value
                    // makes a JMException. It is printed and no Zabbix item or graph entry is
                    // built for that label.
                    ObjectName on = new ObjectName("lansaren.ember.stats:name=" + label);
                    mbs.registerMBean(bean, on);
                    counters.add(on);
                    labels.add(label);

                    // Labels containing Server are polled every second and all others every five;
                    // every item keeps one week of history.
                    String delay = label.contains("Server") ? "1s" : "5s";
                    items.append(TemplateBuilder.createJMXItem(label, on.getCanonicalName(), delay, "1w"));

                    int point = label.lastIndexOf(".");
                    if (ALERT_KEYWORDS.contains(label) || (point != -1 && ALERT_KEYWORDS.contains(label.substring(point + 1)))) {
                        // The template is XML, hence the &quot; and &gt; escapes. The trigger
                        // fires when the value changed by more than zero since the previous
                        // sample.
                        String exp = "{" + name + ":jmx[&quot;" + on.getCanonicalName() + "&quot;,Value].change()}&gt;0";
                        triggers.append(TemplateBuilder.createTrigger(exp, label + "&gt; 0", (byte) 4));

                        // Calculated item whose formula is the change of the JMX item between
                        // samples; the inner quotes are backslash-escaped because the item key
                        // sits inside a quoted formula string.
                        exp = "change(&quot;jmx[\\&quot;" + on.getCanonicalName() + "\\&quot;,Value]&quot;)";
                        items.append(TemplateBuilder.createCalculatedItem(label + ".Rate", exp, delay, "1w"));
                    }

                    System.out.println("Register bean: " + bean);
                } catch (JMException e) {
                    e.printStackTrace(System.out);
                }
            });

            // Each entry under graphs is an object with an optional caption, which defaults to the
            // entry key, and a keys list of regular expressions. Each expression must match a
            // whole label, and every match becomes one line of the graph; createGraph is still
            // called, with an empty array, when nothing matches.
            if (config != null) {
                Set<Map.Entry<String, ConfigValue>> entries = config.getConfig("graphs").root().entrySet();
                for (Map.Entry<String, ConfigValue> entry : entries) {
                    ConfigObject graph = (ConfigObject) entry.getValue();
                    String caption = graph.containsKey("caption") ? graph.get("caption").unwrapped().toString() : entry.getKey();
                    ArrayList<String> matches = new ArrayList<>();

                    for (ConfigValue keyv : (List<ConfigValue>) graph.get("keys")) {
                        String v = keyv.unwrapped().toString();
                        Pattern p = Pattern.compile(v);

                        getMatches(p, labels, matches);
                    }

                    graphs.append(TemplateBuilder.createGraph(caption, name, toArray(matches)));
                }
            }

            System.out.println("Creating template: " + name);
            // Each file's template is imported before the next file is waited on, so a later
            // failure leaves the earlier templates in Zabbix.
            String stats = TemplateBuilder.createTemplate(name, groups, items.toString());
            String template = TemplateBuilder.createExportTemplate(groups, new String[]{stats}, null,
                    new String[] {triggers.toString()}, new String[]{graphs.toString()});
            zclient.configurationImport(template, new String[]{"graphs", "groups", "items", "templates", "triggers"});
            templates.add(name);
        }

        // The stock Linux template is linked after all process templates.
        templates.add("Template OS Linux");

        // The host is registered at the address the JMX RMI server advertises; if the property is
        // unset, InetAddress.getByName(null) gives the loopback address.
        String hostname = System.getProperty("java.rmi.server.hostname");
        String address = InetAddress.getByName(hostname).getHostAddress();

        String host = TemplateBuilder.createHost(address, zabbixAgentPort, zabbixJmxPort, serverName, "", toArray(templates), groups);
        String hosts = TemplateBuilder.createExportTemplate(groups, null, new String[]{host}, null, null);
        System.out.println("Creating configuration host: " + serverName);
        zclient.configurationImport(hosts, new String[]{"hosts", "items", "templates", "triggers", "templateLinkage"});

        System.out.println("Done");
    }

    /**
     * Builds graph item keys in the same XML-escaped jmx[...] form used for the items, one for
     * each label that fully matches p, in label order. A label matched by several patterns of one
     * graph is added once per pattern.
     */
    private void getMatches(Pattern p, List<String> list, ArrayList<String> addTo) {
        for (String s: list) {
            if (p.matcher(s).matches())
                addTo.add("jmx[&quot;lansaren.ember.stats:name=" + s + "&quot;,Value]");
        }
    }

    /**
     * Blocks until the shutdown signal, then unregisters beans before closing readers, so no JMX
     * read reaches a closed reader. An exception from unregisterMBean stops the loop and leaves
     * the remaining beans and all readers open.
     */
    public void                         run() throws Exception {
        new ShutdownSignal().await();

        for (ObjectName on: counters)
            mbs.unregisterMBean(on);

        for (CounterReader r: readers)
            r.close();
    }

    /** Waits until the number of counters in the file stops growing for the given timeout. */
    public boolean              waitForStart(Path path, int timeout) throws InterruptedException {
        // Polls every 500 ms and opens a fresh reader each time to count labels. Each increase
        // restarts the timeout window, so the method returns only once the count has stayed the
        // same for more than timeout ms. With timeout 5000 and counters growing until the 2 s
        // mark, it returns after about 7 s. A file that never appears, or has no counters, gives
        // false after about timeout ms.
        File f = new File(path.toString());
        long t0 = System.currentTimeMillis();
        int cnt = 0;

        for (;;) {
            Thread.sleep(500L);

            if (System.currentTimeMillis() - t0 > timeout)
                break;

            if (!f.exists())
                continue;

            AtomicInteger c = new AtomicInteger(0);

            // try-with-resources closes each probing reader before the next poll; the reader that
            // serves the beans is opened later by the constructor.
            try (CounterReader reader = new CounterReader(path)) {
                reader.forEach((id, label) -> c.incrementAndGet());
            }

            if (c.get() > cnt) {
                t0 = System.currentTimeMillis();
                cnt = c.get();
            }
        }

        return cnt > 0;
    }


    /**
     * Accepts -server name, -config file and -counters followed by any number of id:folder pairs;
     * any other argument throws IllegalArgumentException.
     */
    public static void main(String[] args) throws Exception {
        String serverName = "Ember Server";
        ArrayList<String> counterFiles = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        String path = null;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            switch (arg) {
                case "-server":
                    i++;
                    if (i == args.length)
                        throw new IllegalArgumentException("Counter file is missing");

                    serverName = args[i];
                    break;

                case "-counters":
                    // Consumes arguments until the next one that starts with a dash; i is stepped
                    // back so that the outer loop's increment lands on that option.
                    for (; ; ) {
                        i++;

                        if (i >= args.length)
                            break;

                        arg = args[i];

                        if (arg.startsWith("-")) {
                            i--;
                            break;
                        }

                        // Splits at the first colon and strips quotes from both parts, so
                        // Ember:'/opt/work' gives id Ember and file /opt/work/counters.data.
                        int index = arg.indexOf(":");
                        if (index == -1)
                            throw new IllegalArgumentException("Unknown counter specification: " + arg);

                        ids.add(arg.substring(0, index).replace("\"", "").replace("'", ""));
                        String folder = arg.substring(index + 1).replace("\"", "").replace("'", "");
                        counterFiles.add(Paths.get(folder, "counters.data").toString());
                    }
                    break;

                case "-config":
                    i++;
                    if (i == args.length)
                        throw new IllegalArgumentException("Configuration file is missing");

                    path = args[i];
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported argument: " + arg);
            }
        }

        // With no -counters, one file under EmberAppInfo.WORK_DIR is used with id Ember.
        if (counterFiles.isEmpty()) {
            counterFiles.add(Paths.get(EmberAppInfo.WORK_DIR, "counters.data").toString());
            ids.add("Ember");
        }

        Config config = null;
        // setAllowMissing(false) makes a missing config file or resource an error rather than an
        // empty config; without -config, the bundled stats-default.conf supplies the graphs block.
        ConfigParseOptions options = ConfigParseOptions.defaults().setAllowMissing(false);
        if (path != null) {
            config = ConfigFactory.parseFile(new File(path), options);

        } else {
            config = ConfigFactory.parseResources("stats-default.conf", options);
        }

        new EmberStat2JmxAgent(config, serverName, toArray(counterFiles), toArray(ids)).run();
    }

    private static String[] toArray(ArrayList<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
