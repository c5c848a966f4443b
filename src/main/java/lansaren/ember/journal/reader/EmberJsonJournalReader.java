/*
 * Reads Ember messages from a JSON file shaped as {"messages":[...]} or from an entirely empty
 * file. The constructor consumes the header tokens up to the opening array bracket. Each read call
 * then decodes one element with the shared JSON codec. The closing bracket triggers a check that
 * only the closing brace and end of input follow. An end-of-stream flag makes every later read
 * return null without touching the parser.
 */
package lansaren.ember.journal.reader;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.ember.message.EmberJsonCodec;
import lansaren.json.JsonCodecException;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public class EmberJsonJournalReader implements EmberJournalReader {
    private final JsonParser parser;

    private boolean isEndOfStream;

    public EmberJsonJournalReader(File file) {
        this(createParser(file));
    }

    public EmberJsonJournalReader(JsonParser parser) {
        // If the header check throws, the parser is closed here because no reader exists yet to
        // own it.
        boolean ok = false;

        try {
            parseHeader(parser);
            this.parser = parser;
            ok = true;
        } finally {
            if (!ok)
                CloseHelper.close(parser);
        }
    }

    @Override
    public boolean read(Consumer<Object> consumer) {
        Object message = read();
        if (message != null)
            consumer.accept(message);

        // Null from the no-argument read is the only end signal, so a decoded message is always
        // reported as true.
        return message != null;
    }

    public Object read() {
        try {
            // Once end of stream is latched, the parser is not advanced again, so repeated calls
            // keep returning null.
            if (isEndOfStream)
                return null;

            // END_ARRAY closes the message list, and only then is the trailer checked. An empty
            // file has no tokens at all.
            JsonToken token = parser.nextToken();
            if (token == null) {
                isEndOfStream = true;
                return null;
            }
            if (token == JsonToken.END_ARRAY) {
                parseTrailer(parser);
                isEndOfStream = true;
                return null;
            }

            // The codec starts from the current token, which here is the first token of one array
            // element.
            return EmberJsonCodec.INSTANCE.decode(parser);
        } catch (IOException e) {
            // I/O failures surface as unchecked exceptions, so callers of read need no
            // checked-exception handling.
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    @Override
    public void close() {
        CloseHelper.close(parser);
    }

    //
    // Implementation
    //

    private static void parseHeader(JsonParser parser) {
        try {
            // For an empty file this first token is null and the header passes; the first read
            // then also sees null and ends the stream.
            JsonToken token = parser.nextToken();
            if (token != null) { // an empty file has no header
                if (token != JsonToken.START_OBJECT)
                    throw new JsonCodecException("Expected start of object \"{\", but: " + token);

                // The messages field must come first in the object; any other field name is
                // rejected.
                String field = parser.nextFieldName();
                if (!"messages".equals(field))
                    throw new JsonCodecException("Expected field \"messages\", but: " + field);

                token = parser.nextToken();
                if (token != JsonToken.START_ARRAY)
                    throw new JsonCodecException("Expected start of array \"[\", but: " + token);
            }
        } catch (Throwable ex) {
            // Every failure, including the checks above and parser errors, is rewrapped with one
            // message describing the accepted file shape.
            throw new JsonCodecException("Ember json file should be empty or have the following structure: {\"messages\":[...]}", ex);
        }
    }

    private static void parseTrailer(JsonParser parser) {
        try {
            JsonToken token = parser.nextToken();
            // Anything after the array other than the closing brace, such as a second field, is
            // rejected.
            if (token != JsonToken.END_OBJECT)
                throw new JsonCodecException("Expected end of object \"}\", but: " + token);

            token = parser.nextToken();
            if (token != null) // but no more tokens!
                throw new JsonCodecException("Expected end of file, but: " + token);
        } catch (Throwable ex) {
            throw new JsonCodecException("Ember json file should be empty or have the following structure: {\"messages\":[...]}", ex);
        }
    }

    private static JsonParser createParser(File file) {
        try {
            return new JsonFactory().createParser(file);
        } catch (IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }
}
