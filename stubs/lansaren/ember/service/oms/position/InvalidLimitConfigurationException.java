// Stand-in for the order service's risk framework: a risk configuration that cannot be used.
package lansaren.ember.service.oms.position;

public class InvalidLimitConfigurationException extends RuntimeException {

    public InvalidLimitConfigurationException(String message) {
        super(message);
    }

    public InvalidLimitConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
