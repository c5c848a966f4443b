/*
 * Generates the XML fragments of a monitoring configuration export by plain string concatenation.
 * createJMXItem and createCalculatedItem produce item elements, which callers join and pass to
 * createTemplate as its items, and createHost, createTrigger and createGraph build the other
 * pieces. createExportTemplate then wraps groups and these fragments into one document, which is
 * what ZClient.configurationImport sends as its source. Arguments are inserted verbatim and never
 * escaped, so each must already be valid XML text.
 */
package lansaren.ember.util.zabbix;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.util.Random;

public class TemplateBuilder {
    /**
     * Produces an item polled through JMX. The key wraps jmxName in escaped quotes, because the
     * key sits inside an XML element. For example, jmxName "a:type=B" becomes
     * jmx[&quot;a:type=B&quot;,Value].
     */
    public static String createJMXItem(String name, String jmxName, String delay, String historyDepth) {
        // Only name, key, delay and history come from the arguments; trends, value type and every
        // other field are constant, and the JMX endpoint text is the same for every item, with its
        // host placeholders kept as literal braces.
        return "<item>" +
                "<name>" + name + "</name>\n" +
                "<type>16</type>\n" +
                "<snmp_community/><snmp_oid/><key>jmx[&quot;" + jmxName + "&quot;,Value]</key>\n" +
                "<delay>" + delay + "</delay>\n" +
                "<history>" + historyDepth + "</history>\n" +
                "<trends>90d</trends>\n" +
                "<status>0</status>\n" +
                "<value_type>3</value_type>\n" +
                "<allowed_hosts/>\n" +
                "<units/>\n" +
                "<snmpv3_contextname/><snmpv3_securityname/><snmpv3_securitylevel>0</snmpv3_securitylevel><snmpv3_authprotocol>0</snmpv3_authprotocol>\n" +
                "<snmpv3_authpassphrase/><snmpv3_privprotocol>0</snmpv3_privprotocol><snmpv3_privpassphrase/>\n" +
                "<params/>\n" +
                "<ipmi_sensor/>\n<authtype>0</authtype>\n<username/>\n" +
                "<password/>\n<publickey/>\n<privatekey/>\n<port/>\n<description/>\n<inventory_link>0</inventory_link>\n" +
                "<applications/>\n<valuemap/>\n<logtimefmt/>\n<preprocessing/>\n" +
                "<jmx_endpoint>service:jmx:rmi:///jndi/rmi://{HOST.CONN}:{HOST.PORT}/jmxrmi</jmx_endpoint>\n" +
                "<master_item/>\n</item>";
    }

    /**
     * Builds a calculated item whose key is the name itself, so name appears twice. expression
     * goes into params, which createJMXItem leaves empty, and the JMX endpoint is empty; apart
     * from type, key, params and endpoint, every field matches createJMXItem.
     */
    public static String createCalculatedItem(String name, String expression, String delay, String historyDepth) {
        return "<item>" +
                "<name>" + name + "</name>\n" +
                "<type>15</type>\n" +
                "<snmp_community/><snmp_oid/><key>" + name + "</key>\n" +
                "<delay>" + delay + "</delay>\n" +
                "<history>" + historyDepth + "</history>\n" +
                "<trends>90d</trends>\n" +
                "<status>0</status>\n" +
                "<value_type>3</value_type>\n" +
                "<allowed_hosts/>\n" +
                "<units/>\n" +
                "<snmpv3_contextname/><snmpv3_securityname/><snmpv3_securitylevel>0</snmpv3_securitylevel><snmpv3_authprotocol>0</snmpv3_authprotocol>\n" +
                "<snmpv3_authpassphrase/><snmpv3_privprotocol>0</snmpv3_privprotocol><snmpv3_privpassphrase/>\n" +
                "<params>" + expression + "</params>\n" +
                "<ipmi_sensor/>\n<authtype>0</authtype>\n<username/>\n" +
                "<password/>\n<publickey/>\n<privatekey/>\n<port/>\n<description/>\n<inventory_link>0</inventory_link>\n" +
                "<applications/>\n<valuemap/>\n<logtimefmt/>\n<preprocessing/>\n" +
                "<jmx_endpoint/>\n" +
                "<master_item/>\n</item>";
    }

    /**
     * Builds a graph with one series per key, each pointing at the item with that key on the given
     * template host. sortorder is the key's index and each series gets its own random color. A new
     * Random on each call means colors differ between calls. An empty keys array yields an empty
     * graph_items element, while a null one throws NullPointerException.
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random here is not used for cryptography")
    public static String createGraph(String name, String template, String[] keys) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        // Series order follows the keys array, so keys[0] gets sortorder 0 and is written first.
        for (int i = 0; i < keys.length; i++) {
            sb.append("<graph_item>")
              .append("<drawtype>0</drawtype>")
              .append("<sortorder>").append(i).append("</sortorder>")
              .append("<color>").append(getNextColor(rnd)).append("</color>")
              .append("<yaxisside>1</yaxisside><calc_fnc>2</calc_fnc><type>0</type>")
              .append("<item>")
              .append("<host>").append(template).append("</host>")
              .append("<key>").append(keys[i]).append("</key>")
              .append("</item>")
                .append("</graph_item>");
        }
        return "<graph>\n" +
                "            <name>" + name + "</name>\n" +
                "            <width>900</width>\n" +
                "            <height>200</height>\n" +
                "            <yaxismin>0.0000</yaxismin>\n" +
                "            <yaxismax>100.0000</yaxismax>\n" +
                "            <show_work_period>1</show_work_period>\n" +
                "            <show_triggers>1</show_triggers>\n" +
                "            <type>0</type>\n" +
                "            <show_legend>1</show_legend>\n" +
                "            <show_3d>0</show_3d>\n" +
                "            <percent_left>0.0000</percent_left>\n" +
                "            <percent_right>0.0000</percent_right>\n" +
                "            <ymin_type_1>0</ymin_type_1>\n" +
                "            <ymax_type_1>0</ymax_type_1>\n" +
                "            <ymin_item_1>0</ymin_item_1>\n" +
                "            <ymax_item_1>0</ymax_item_1>" +
                "            <graph_items>"+sb.toString()+"</graph_items>\n" +
                "</graph>\n";
    }

    /**
     * Picks a hue by adding a constant to a random float and keeping the fraction, then sets
     * saturation to 0.95 and brightness to 0.5. It prints red, green and blue as six lowercase hex
     * digits with no leading sign. For example, nextFloat 0.5 gives 1.118 % 1 = 0.118 as the hue,
     * which Color.getHSBColor turns into red 128, green 92 and blue 6, so the result is "805c06".
     */
    public static String getNextColor(Random rnd) {
        double ratio = 0.618033988749895;
        // The cast applies to the whole sum, so the remainder is taken on a float and stays in [0,
        // 1).
        float h = (float)(rnd.nextFloat() + ratio) % 1;
        Color c = Color.getHSBColor(h,0.95f,0.5f);
        return String.format("%02x%02x%02x", c.getRed(),c.getGreen(), c.getBlue());
    }

    /**
     * Builds a host whose host and name elements both hold name, linked by name to each given
     * template and placed in each given group. It declares two interfaces on the same IP address:
     * one of type 1 on zport, referenced as if1, and one of type 4 on jmxPort, referenced as if2.
     * templates and groups must be non-null; empty arrays give empty templates or groups elements.
     */
    public static String createHost(String address, int zport, int jmxPort, String name, String description, String[] templates, String[] groups) {
        StringBuilder ts = new StringBuilder();
        ts.append("<templates>");
        for (String template : templates) {
            ts.append("<template><name>")
                    .append(template)
                    .append("</name></template>");
        }
        ts.append("</templates>");
        StringBuilder gs = new StringBuilder();
        gs.append("<groups>");
        for (String g : groups) {
            gs.append("<group><name>")
                    .append(g)
                    .append("</name></group>");
        }
        gs.append("</groups>");
        return  "<host>\n" +
                "            <host>" + name + "</host>\n" +
                "            <name>" + name + "</name>\n" +
                "            <description>" + description + "</description>\n" +
                "            <proxy/>\n" +
                "            <status>0</status>\n" +
                "            <ipmi_authtype>-1</ipmi_authtype>\n" +
                "            <ipmi_privilege>2</ipmi_privilege>\n" +
                "            <ipmi_username/>\n" +
                "            <ipmi_password/>\n" +
                "            <tls_connect>1</tls_connect>\n" +
                "            <tls_accept>1</tls_accept>\n" +
                "            <tls_issuer/>\n" +
                "            <tls_subject/>\n" +
                "            <tls_psk_identity/>\n" +
                "            <tls_psk/>\n" +
                ts.toString() +
                gs.toString() +
                "            <interfaces>\n" +
                "                <interface>\n" +
                "                    <default>1</default>\n" +
                "                    <type>1</type>\n" +
                "                    <useip>1</useip>\n" +
                "                    <ip>"+address+"</ip>\n" +
                "                    <dns/>\n" +
                "                    <port>"+zport+"</port>\n" +
                "                    <bulk>1</bulk>\n" +
                "                    <interface_ref>if1</interface_ref>\n" +
                "                </interface>\n" +
                "                <interface>\n" +
                "                    <default>1</default>\n" +
                "                    <type>4</type>\n" +
                "                    <useip>1</useip>\n" +
                "                    <ip>"+address+"</ip>\n" +
                "                    <dns/>\n" +
                "                    <port>"+jmxPort+"</port>\n" +
                "                    <bulk>1</bulk>\n" +
                "                    <interface_ref>if2</interface_ref>\n" +
                "                </interface>\n" +
                "            </interfaces>\n" +
                "            <applications/>\n" +
                "            <items/>\n" +
                "            <discovery_rules/>\n" +
                "            <httptests/>\n" +
                "            <macros/>\n" +
                "            <inventory/>\n" +
                "        </host>";
    }

    /**
     * Builds a template whose template and name elements both hold name, listed in the given
     * groups. items is inserted as one pre-built string, such as the joined output of
     * createJMXItem and createCalculatedItem. Every other section stays empty, and groups must be
     * non-null.
     */
    public static String createTemplate(String name, String[] groups, String items) {
        StringBuilder sb = new StringBuilder("<template>\n" +
                "            <template>" + name + "</template>\n" +
                "            <name>" + name + "</name>\n" +
                "            <description/>");

        sb.append("<groups>");
        for (String group : groups) {
            sb.append("<group><name>").append(group).append("</name></group>");
        }
        sb.append("</groups>");
        sb.append("<applications/>\n" +
                "            <items>"+items+"</items>\n" +
                "            <discovery_rules/>\n" +
                "            <httptests/>\n" +
                "            <macros/>\n" +
                "            <templates/>\n" +
                "            <screens/>\n" +
                "        </template>");


        return sb.toString() ;
    }

    /**
     * Builds a trigger from an expression and a name. priority is written as its decimal value, so
     * a byte 3 becomes <priority>3</priority>. Recovery expression, correlation tag, dependencies
     * and tags are left empty.
     */
    public static String createTrigger(String expression, String name, byte priority) {
        return "<trigger>\n" +
                "            <expression>" + expression + "</expression>\n" +
                "            <recovery_mode>0</recovery_mode>\n" +
                "            <recovery_expression/>\n" +
                "            <name>" + name + "</name>\n" +
                "            <correlation_mode>0</correlation_mode>\n" +
                "            <correlation_tag/>\n" +
                "            <url/>\n" +
                "            <status>0</status>\n" +
                "            <priority>" + priority + "</priority>\n" +
                "            <description/>\n" +
                "            <type>0</type>\n" +
                "            <manual_close>0</manual_close>\n" +
                "            <dependencies/>\n" +
                "            <tags/>\n" +
                "        </trigger>";
    }

    /**
     * Wraps the parts into one export document in a constant order: groups, templates, hosts,
     * triggers, graphs. groups holds plain names, wrapped here, while the other arrays hold
     * finished fragments from the matching create methods, appended as they are. A null or empty
     * array leaves out its section, wrapper included. For example, createExportTemplate(null, new
     * String[]{t}, null, null, null) yields the header, one templates element holding t, and the
     * closing tag.
     */
    public static String createExportTemplate(String[] groups, String[] templates, String[] hosts, String [] triggers, String[] graphs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<zabbix_export>\n" +
                "    <version>3.4</version>\n" +
                "    <date>2018-05-07T10:48:01Z</date>\n");
        if (groups != null && groups.length > 0) {
            sb.append("<groups>");
            for (String group : groups) {
                sb.append("<group><name>").append(group).append("</name></group>");
            }
            sb.append("</groups>");
        }
        if (templates != null && templates.length > 0) {
            sb.append("<templates>");
            for (String template : templates) {
                sb.append(template);
            }
            sb.append("</templates>");
        }

        if (hosts != null && hosts.length > 0) {
            sb.append("<hosts>");
            for (String host : hosts) {
                sb.append(host);
            }
            sb.append("</hosts>");
        }

        if (triggers != null && triggers.length > 0) {
            sb.append("<triggers>");
            for (String trigger : triggers) {
                sb.append(trigger);
            }
            sb.append("</triggers>");
        }

        if (graphs != null && graphs.length > 0) {
            sb.append("<graphs>");
            for (String g : graphs) {
                sb.append(g);
            }
            sb.append("</graphs>");
        }
        sb.append("</zabbix_export>");
        return sb.toString();
    }
}
