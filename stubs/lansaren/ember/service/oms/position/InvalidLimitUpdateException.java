// Stand-in for the order service's risk framework: a risk table update that is refused.
package lansaren.ember.service.oms.position;

public class InvalidLimitUpdateException extends RuntimeException {

    public InvalidLimitUpdateException(String message) {
        super(message);
    }
}
