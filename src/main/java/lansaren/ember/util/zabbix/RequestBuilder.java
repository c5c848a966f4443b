/*
 * Assembles JSON-RPC 2.0 request objects step by step. The constructor sets the version and an
 * empty params object, and the fluent setters add method, auth, id and params. build then stamps
 * an id if none was set.
 */
package lansaren.ember.util.zabbix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

class RequestBuilder {
    /**
     * Shared by all builders, so ids assigned automatically are distinct within the process.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private JsonObject         request    = new JsonObject();

    private RequestBuilder() {
        request.addProperty("jsonrpc", "2.0");
        request.add("params", new JsonObject());
    }

    public static RequestBuilder newBuilder() {
        return new RequestBuilder();
    }

    /**
     * Returns the builder's own object, not a copy, so a second build returns the same object with
     * the same id. An id set through id() is kept and leaves the counter untouched.
     */
    public JsonObject build() {
        if (!request.has("id")) {
            id(nextId.getAndIncrement());
        }
        return request;
    }

    /**
     * The constructor always adds params, so the create branch runs only if that member is gone.
     */
    private JsonObject getOrCreateParams() {
        JsonObject params = null;
        if (!request.has("params")) {
            request.add("params", params = new JsonObject());
        } else {
            params = request.get("params").getAsJsonObject();
        }
        return params;
    }

    public RequestBuilder addParam(String key, JsonElement value) {
        getOrCreateParams().add(key, value);
        return this;
    }

    public RequestBuilder addParam(String key, String value) {
        getOrCreateParams().addProperty(key, value);
        return this;
    }

    public RequestBuilder auth(String auth) {
        request.addProperty("auth", auth);
        return this;
    }

    public RequestBuilder method(String method) {
        request.addProperty("method", method);
        return this;
    }

    public RequestBuilder id(int id) {
        request.addProperty("id", id);
        return this;
    }
}
