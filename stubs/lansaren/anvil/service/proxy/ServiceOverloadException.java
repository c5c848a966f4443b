// Stand-in for the anvil service framework: thrown when a service queue cannot take a message.
package lansaren.anvil.service.proxy;

public class ServiceOverloadException extends RuntimeException {

    public ServiceOverloadException(String message) {
        super(message);
    }
}
