// Stand-in for the order service framework: shared objects that config-built beans may receive by type.
package lansaren.ember.service;

public interface BeanInjectionService {

    /** Returns the object registered for this type, or null. */
    <T> T get(Class<T> type);
}
