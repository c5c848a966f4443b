// Stand-in for the TimeBase client library: a message kept as its type name and field values.
package lansaren.qsrv.hf.pub;

import com.google.gson.JsonObject;

public class RawMessage extends InstrumentMessage {
    private String type;
    private JsonObject values = new JsonObject();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Field values other than time, type and symbol, as stored. */
    public JsonObject getValues() {
        return values;
    }

    public void setValues(JsonObject values) {
        this.values = values;
    }
}
