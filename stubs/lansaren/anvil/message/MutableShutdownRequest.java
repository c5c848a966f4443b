// Stand-in for the framework message library: mutable shutdown request.
package lansaren.anvil.message;

public class MutableShutdownRequest extends MutableMessage implements ShutdownRequest {
}
