/*
 * Unchecked exception whose message is the explanation meant to be shown to users.
 */
package lansaren.ember.backend;

public class BackendException extends RuntimeException {

    public BackendException(String userVisibleExplanation) {
        super(userVisibleExplanation);
    }

}
