// Stand-in for the anvil utility library: unchecked timeout.
package lansaren.anvil.util;

public class TimeoutException extends RuntimeException {

    public TimeoutException(final String message) {
        super(message);
    }
}
