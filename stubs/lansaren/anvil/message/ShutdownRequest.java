// Stand-in for the framework message library: shutdown request.
package lansaren.anvil.message;

public interface ShutdownRequest {
}
