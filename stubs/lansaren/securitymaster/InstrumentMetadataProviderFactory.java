// Stand-in for the central security master client: builds a provider.
package lansaren.securitymaster;

import java.util.concurrent.ThreadFactory;

public interface InstrumentMetadataProviderFactory {
    InstrumentMetadataProvider create(ThreadFactory threadFactory);
}
