// Stand-in for the framework message library: mutable shutdown response.
package lansaren.anvil.message;

public class MutableShutdownResponse extends MutableMessage implements ShutdownResponse {
}
