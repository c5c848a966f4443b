// Stand-in for the central security master client: builds the provider that a system property names.
package lansaren.securitymaster;

import java.util.concurrent.ThreadFactory;

public final class InstrumentMetadataFactory {
    public static final String FACTORY_PROPERTY = "lansaren.securitymaster.InstrumentMetadataProviderFactory";

    private InstrumentMetadataFactory() {
    }

    /** The property names a class implementing InstrumentMetadataProviderFactory. */
    public static InstrumentMetadataProvider createProvider(ThreadFactory threadFactory) {
        String name = System.getProperty(FACTORY_PROPERTY);
        try {
            InstrumentMetadataProviderFactory factory = (InstrumentMetadataProviderFactory) Class.forName(name).getConstructor().newInstance();
            return factory.create(threadFactory);
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("No security master provider factory " + name + " (set " + FACTORY_PROPERTY + ")", e);
        }
    }
}
