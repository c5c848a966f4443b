// Stand-in for the trading message library: reads back the JSON that the messages' toString() writes.
package lansaren.ember.message;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import lansaren.anvil.message.MessageLayout;
import lansaren.anvil.message.MutableMessage;

import java.io.IOException;

public final class EmberJsonCodec {

    public static final EmberJsonCodec INSTANCE = new EmberJsonCodec();

    private EmberJsonCodec() {
    }

    /** Reads the message whose START_OBJECT is the parser's current token, up to its END_OBJECT. */
    public Object decode(JsonParser parser) throws IOException {
        if (parser.currentToken() != JsonToken.START_OBJECT) {
            throw new IOException("Expected start of message object, but: " + parser.currentToken());
        }
        if (!"$type".equals(parser.nextFieldName())) {
            throw new IOException("Expected \"$type\" as the first field of a message");
        }
        MessageLayout layout = MessageLayout.of(EmberDecoder.type(parser.nextTextValue()));
        MutableMessage message = layout.create();
        layout.readJson(parser, message);
        return message;
    }
}
