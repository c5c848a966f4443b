package lansaren.ember.console;

/**
 * A console command line that cannot be parsed; the message tells the user why.
 */
public class CliParseException extends Exception {

    public CliParseException(String message) {
        super(message);
    }

    public CliParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
