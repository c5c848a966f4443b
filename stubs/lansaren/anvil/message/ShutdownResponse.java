// Stand-in for the framework message library: shutdown response.
package lansaren.anvil.message;

public interface ShutdownResponse {
}
