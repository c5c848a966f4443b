package lansaren.ember.util;

import lansaren.ember.service.BeanInjectionService;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared objects by type, for beans built from config. A null object is not registered.
 */
public class SimpleBeanInjectionService implements BeanInjectionService {

    private final Map<Class<?>, Object> beans = new HashMap<>();

    public <T> void put(T bean, Class<? super T> type) {
        if (bean != null) {
            beans.put(type, bean);
        }
    }

    public void putAll(Object bean, Class<?>... types) {
        for (Class<?> type : types) {
            if (bean != null) {
                beans.put(type, bean);
            }
        }
    }

    @Override
    public <T> T get(Class<T> type) {
        return type.cast(beans.get(type));
    }
}
