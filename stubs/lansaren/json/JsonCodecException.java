// Stand-in for the JSON codec library: malformed JSON input.
package lansaren.json;

public class JsonCodecException extends RuntimeException {

    public JsonCodecException(final String message) {
        super(message);
    }

    public JsonCodecException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
