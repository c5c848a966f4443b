// Stand-in for the order service framework: adds extra services to the engine after the built-in ones.
package lansaren.ember.service.engine;

public interface ServiceRegistrator {

    void register(EmberEngine engine);
}
