package lansaren.ember.util;

import com.typesafe.config.Config;

/**
 * A bean that reads its own section after ConfigUtil has bound its properties.
 */
public interface ConfigAware {

    void init(Config config);
}
