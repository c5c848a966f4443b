// Stand-in for the Zabbix server's JSON-RPC API: a loopback HTTP server that answers the calls ZClient makes and keeps what it is given.
package lansaren.zabbix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Methods: apiinfo.version, user.login, host.exists, host.create, hostgroup.exists,
 * hostgroup.create and configuration.import (XML: groups, templates and hosts are kept by name).
 * Every call but the first two needs the token of a login. "Template OS Linux" exists from the
 * start, as on a fresh server.
 */
public final class ZabbixServer implements AutoCloseable {

    private final String user;
    private final String password;
    private final HttpServer http;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> groups = new LinkedHashMap<>();
    private final Map<String, String> hosts = new LinkedHashMap<>();
    private final Map<String, String> templates = new LinkedHashMap<>();
    private final List<String> imports = new ArrayList<>();
    private int nextId = 10001;

    public ZabbixServer(final int port, final String user, final String password) throws IOException {
        this.user = user;
        this.password = password;
        // Binds to the loopback address only, and the context at "/" answers every path; Zabbix
        // serves this API only at api_jsonrpc.php of its web frontend.
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.createContext("/", this::handle);
        templates.put("Template OS Linux", id());
    }

    public static void main(final String[] args) throws IOException {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8077;
        final ZabbixServer server = new ZabbixServer(port, (args.length > 1) ? args[1] : "Admin", (args.length > 2) ? args[2] : "zabbix");
        server.start();
        System.out.println("Zabbix stand-in at http://localhost:" + server.getPort() + "/zabbix/api_jsonrpc.php");
    }

    public void start() {
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /**
     * Has no Zabbix API counterpart: returns a copy of every XML source configuration.import
     * accepted, in order.
     */
    public synchronized List<String> getImports() {
        return new ArrayList<>(imports);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        try {
            final JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            response.add("id", request.get("id"));
            response.add("result", call(request));
        } catch (ApiException e) {
            final JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.code == -32601 ? "Method not found." : "Invalid params.");
            error.addProperty("data", e.getMessage());
            response.add("error", error);
        } catch (RuntimeException e) {
            final JsonObject error = new JsonObject();
            error.addProperty("code", -32700);
            error.addProperty("message", "Parse error.");
            error.addProperty("data", String.valueOf(e.getMessage()));
            response.add("error", error);
        }
        final byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonElement call(final JsonObject request) throws ApiException {
        final String method = request.get("method").getAsString();
        final JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        System.out.println("[zabbix] " + method);
        if (method.equals("apiinfo.version")) {
            // The version is fixed here; Zabbix reports the version of the running frontend.
            return new JsonPrimitive("3.4.15");
        }
        if (method.equals("user.login")) {
            if (!user.equals(text(params, "user")) || !password.equals(text(params, "password"))) {
                throw new ApiException(-32602, "Login name or password is incorrect.");
            }
            // Tokens live only in memory and are lost when this server stops, and user.logout is
            // not handled; Zabbix keeps sessions in its database and ends them on user.logout.
            final String token = UUID.randomUUID().toString().replace("-", "");
            sessions.add(token);
            return new JsonPrimitive(token);
        }
        if (!request.has("auth") || !sessions.contains(request.get("auth").getAsString())) {
            throw new ApiException(-32602, "Not authorised.");
        }
        switch (method) {
            case "host.exists":
                return new JsonPrimitive(hosts.containsKey(text(params, "name")));
            case "hostgroup.exists":
                return new JsonPrimitive(groups.containsKey(text(params, "name")));
            case "hostgroup.create":
                return ids("groupids", add(groups, text(params, "name"), "Host group"));
            // Only the group ids are checked; Zabbix 3.4 also requires at least one interface in
            // host.create and applies the other host properties, which are ignored here.
            case "host.create":
                for (JsonElement group : params.getAsJsonArray("groups")) {
                    if (!groups.containsValue(text(group.getAsJsonObject(), "groupid"))) {
                        throw new ApiException(-32602, "No permissions to referred object or it does not exist!");
                    }
                }
                return ids("hostids", add(hosts, text(params, "host"), "Host"));
            case "configuration.import":
                // The rules parameter is ignored, so missing groups, templates and hosts are
                // always created and existing ones kept as they are; Zabbix requires rules and
                // creates or updates only what they allow.
                importXml(text(params, "format"), text(params, "source"));
                return new JsonPrimitive(true);
            default:
                throw new ApiException(-32601, "Incorrect API \"" + method + "\".");
        }
    }

    private void importXml(final String format, final String source) throws ApiException {
        if (!"xml".equals(format)) {
            throw new ApiException(-32602, "Unsupported import format \"" + format + "\".");
        }
        final Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ApiException(-32602, "Cannot read XML: " + e.getMessage());
        }
        // Any root element is accepted; Zabbix expects a zabbix_export root with a version
        // element.
        final Element root = document.getDocumentElement();
        for (Element group : children(root, "groups", "group")) {
            groups.putIfAbsent(name(group, "name"), id());
        }
        for (Element template : children(root, "templates", "template")) {
            templates.putIfAbsent(name(template, "template"), id());
        }
        for (Element host : children(root, "hosts", "host")) {
            for (Element link : children(host, "templates", "template")) {
                if (!templates.containsKey(name(link, "name"))) {
                    throw new ApiException(-32602, "Cannot find template \"" + name(link, "name") + "\" linked to host \"" + name(host, "host") + "\".");
                }
            }
            hosts.putIfAbsent(name(host, "host"), id());
        }
        imports.add(source);
    }

    /** The {@code item} elements of the {@code list} element directly under {@code parent}. */
    private static List<Element> children(final Element parent, final String list, final String item) {
        final List<Element> result = new ArrayList<>();
        for (Element container : direct(parent, list)) {
            result.addAll(direct(container, item));
        }
        return result;
    }

    private static List<Element> direct(final Element parent, final String tag) {
        final List<Element> result = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static String name(final Element element, final String tag) throws ApiException {
        final List<Element> names = direct(element, tag);
        if (names.isEmpty()) {
            throw new ApiException(-32602, "Missing <" + tag + "> in <" + element.getTagName() + ">.");
        }
        return names.get(0).getTextContent().trim();
    }

    private String add(final Map<String, String> names, final String name, final String kind) throws ApiException {
        if (names.containsKey(name)) {
            throw new ApiException(-32602, kind + " \"" + name + "\" already exists.");
        }
        final String id = id();
        names.put(name, id);
        return id;
    }

    private String id() {
        return Integer.toString(nextId++);
    }

    private static JsonObject ids(final String key, final String id) {
        final JsonObject result = new JsonObject();
        final JsonArray list = new JsonArray();
        list.add(id);
        result.add(key, list);
        return result;
    }

    private static String text(final JsonObject params, final String key) throws ApiException {
        if (!params.has(key) || params.get(key).isJsonNull()) {
            throw new ApiException(-32602, "Missing parameter \"" + key + "\".");
        }
        return params.get(key).getAsString();
    }

    private static final class ApiException extends Exception {
        final int code;

        ApiException(final int code, final String message) {
            super(message);
            this.code = code;
        }
    }
}
