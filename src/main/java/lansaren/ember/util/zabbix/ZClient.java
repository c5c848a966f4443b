/*
 * Calls a monitoring server's JSON-RPC API over HTTP. Each public operation builds a request with
 * RequestBuilder, sends it through call, and reads the reply's result member. call adds the stored
 * auth token, posts the JSON and parses the reply, and checkResponse turns an error object into a
 * RuntimeException. login sets the token that call attaches to every later request lacking one;
 * the volatile auth field makes that token visible to all threads sharing an instance.
 */
package lansaren.ember.util.zabbix;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.io.IOUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ZClient {

    private static final Log LOGGER = LogFactory.getLog(ZClient.class);

    /**
     * Maps each import section to the flags createRules sets to true for it; configurationImport
     * accepts only names that are keys here.
     */
    public static final HashMap<String, String[]> ALL_RULES = new HashMap<String, String[]>() {{
        put("applications",    new String[] {"createMissing"});
        put("discoveryRules",  new String[] {"createMissing", "updateExisting", "deleteMissing"});
        put("graphs",          new String[] {"createMissing", "updateExisting", "deleteMissing"});
        put("groups",          new String[] {"createMissing"});
        put("hosts",           new String[] {"createMissing", "updateExisting"});
        put("images",          new String[] {"createMissing", "updateExisting"});
        put("items",           new String[] {"createMissing", "updateExisting", "deleteMissing"});
        put("maps",            new String[] {"createMissing", "updateExisting"});
        put("screens",         new String[] {"createMissing", "updateExisting"});
        put("templateLinkage", new String[] {"createMissing"});
        put("templates",       new String[] {"createMissing", "updateExisting"});
        put("templateScreens", new String[] {"createMissing", "updateExisting", "deleteMissing"});
        put("triggers",        new String[] {"createMissing", "updateExisting", "deleteMissing"});
    }};

    private URI uri;
    private volatile String auth;

    /**
     * Whitespace around url is trimmed; a URISyntaxException is rethrown unchecked with the parse
     * error as its cause.
     */
    public ZClient(String url) {
        try {
            this.uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new RuntimeException("url invalid", e);
        }
    }

    public ZClient(URI uri) {
        this.uri = uri;
    }

    public boolean login(String user, String password) {
        // Clearing auth first keeps call from attaching an earlier token to the login request
        // itself.
        auth = null;
        JsonObject request = RequestBuilder.newBuilder().method("user.login").addParam("user", user).addParam("password", password).build();
        JsonObject response = call(request);
        String auth = response.get("result").getAsString();
        // An error reply has already thrown in checkResponse, so false means only that result was
        // an empty string.
        if (auth != null && !auth.isEmpty()) {
            this.auth = auth;
            return true;
        }
        return false;
    }

    public String apiVersion() {
        JsonObject request = RequestBuilder.newBuilder().method("apiinfo.version").build();
        JsonObject response  = call(request);
        return response.get("result").getAsString();
    }

    public boolean hostExists(String name) {
        JsonObject request = RequestBuilder.newBuilder().method("host.exists").addParam("name", name).build();
        JsonObject response  = call(request);
        return response.get("result").getAsBoolean();
    }

    public String hostCreate(String host, String groupId) {
        JsonArray groups = new JsonArray();
        JsonObject group = new JsonObject();
        group.addProperty("groupid", groupId);
        groups.add(group);
        JsonObject request = RequestBuilder.newBuilder()
                .method("host.create")
                .addParam("host", host)
                .addParam("groups", groups)
                .build();

        JsonObject response  = call(request);
        // Returns the first id in result.hostids; groupId is sent as the one group of the new
        // host.
        return response.getAsJsonObject("result").getAsJsonArray("hostids").get(0).getAsString();
    }

    public boolean hostgroupExists(String name) {
        JsonObject request = RequestBuilder.newBuilder().method("hostgroup.exists").addParam("name", name).build();
        JsonObject response  = call(request);
        return response.get("result").getAsBoolean();
    }

    /**
     * Throws with the error object's data text as the message; a reply without an error member is
     * returned unchanged.
     */
    private JsonObject checkResponse(JsonObject response) {
        if (response.has("error")) {
            JsonObject error = response.get("error").getAsJsonObject();
            throw new RuntimeException(error.get("data").getAsString());
        }
        return response;
    }

    public String hostgroupCreate(String name) {
        JsonObject request = RequestBuilder.newBuilder().method("hostgroup.create").addParam("name", name).build();
        JsonObject response  = call(request);

        return response.getAsJsonObject("result").getAsJsonArray("groupids").get(0).getAsString();
    }

    public boolean configurationImport(File file, String[] rules) throws IOException, InterruptedException {
        return configurationImport(IOUtil.readTextFile(file), rules);
    }

    /**
     * Each rule name becomes a nested object of true flags. For example, rules {"hosts"} sends
     * {"hosts":{"createMissing":true,"updateExisting":true}}. An empty array sends an empty rules
     * object, and the whole XML text goes in source.
     */
    public boolean configurationImport(String data, String[] rules) {
        RequestBuilder b = RequestBuilder.newBuilder().method("configuration.import").addParam("format", "xml");

        JsonObject r = new JsonObject();
        for (String rule : rules) {
            r.add(rule, createRules(rule));
        }
        b.addParam("rules", r);
        b.addParam("source", data);
        JsonObject response = call(b.build());
        return response.get("result").getAsBoolean();
    }

    /**
     * ALL_RULES.get returns null for a name that is not a key, and the loop then throws
     * NullPointerException.
     */
    private JsonObject createRules(String name) {
        JsonObject rules = new JsonObject();
        String[] values = ALL_RULES.get(name);
        for (String value : values) {
            rules.addProperty(value, true);
        }
        return rules;
    }

    public JsonObject call(JsonObject request) {
        // An auth member already on the request wins. Otherwise the stored token is added once
        // logged in; before login the request goes without one.
        if (!request.has("auth") && auth != null)
            request.addProperty("auth", auth);

        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) uri.toURL().openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");

            c.setDoOutput(true);
            // The body is the request's JSON text in UTF-8, and the stream is closed before the
            // response code and body are read.
            DataOutputStream wr = new DataOutputStream(c.getOutputStream());
            wr.write(request.toString().getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            // only the method is logged: the request may carry a password or auth token
            LOGGER.trace("Sending 'POST' %s, method: %s, response: %s")
                    .with(uri)
                    .with(request.get("method"))
                    .with(c.getResponseCode());

            try(BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String result = IOUtil.readFromReader(in);

                // The reply must be a JSON object, or the cast throws ClassCastException.
                return checkResponse((JsonObject) JsonParser.parseString(result));
            }

        } catch(IOException | InterruptedException e) {
            // IO and interrupt failures are logged and rethrown wrapped in RuntimeException; the
            // finally block disconnects the connection whether the call returns or throws.
            LOGGER.error().appendLast(e);
            throw new RuntimeException(e);
        } finally {
            if(c!=null) {
                c.disconnect();
            }

        }
    }

    /**
     * Manual entry point (args: url user password template-file): prints the API version, logs in,
     * then imports a template file with the graphs, items, templates and triggers rules.
     */
    public static void main(String[] args) throws Throwable {
        ZClient zClient = new ZClient(args[0]);
        System.out.println(zClient.apiVersion());
        zClient.login(args[1], args[2]);
        zClient.configurationImport(new File(args[3]), new String[] {"graphs", "items", "templates", "triggers"});
    }

}
