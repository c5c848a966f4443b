/*
 * Builds objects from HOCON sections by reflection. createBean makes an instance with its
 * no-argument constructor, finds its properties through properties(), turns each present key into
 * the property's type with convert(), and checks required properties last. convert() recurses into
 * createBean for nested beans and into createCustomFactory for plug-in sections, whose factory
 * class is loaded by name and bound from settings; product() then swaps a Factory for what it
 * creates. The only shared state is the root config kept by init, which has to be set before
 * building beans whose sections hold open substitutions.
 */
package lansaren.ember.util;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.BeanFactory;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.BeanInjectionService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Binds config sections to beans. A key sets the property of the same name through its setter
 * ({@code isDMA} calls {@code setIsDMA}) or, without one, the field. A field needs its key unless
 * it is {@code @Optional} or already holds an object. A plug-in section has the layout
 * {@code {factory = <class>, settings {...}}}: the factory class is bound from settings.
 */
public final class ConfigUtil {

    /**
     * Starts empty, so until init runs, substitutions that a section cannot resolve on its own
     * stay unresolved. It is volatile so that a bean built on another thread sees the config that
     * init stored.
     */
    private static volatile Config root = ConfigFactory.empty();

    private ConfigUtil() {
    }

    /** Keeps the loaded root config: {@code ${...}} left open in a bean's section resolve against it. */
    public static void init(Config config) {
        root = config;
    }

    public static <T> T createBean(Config config, Class<T> type) {
        return createBean(config, type, null);
    }

    /**
     * An absent path throws the library's Missing exception; createOptionalBean below returns null
     * instead.
     */
    public static <T> T createBean(Config config, String path, Class<T> type) {
        return createBean(config.getConfig(path), type, null);
    }

    public static <T> T createOptionalBean(Config config, String path, Class<T> type) {
        return config.hasPath(path) ? createBean(config.getConfig(path), type, null) : null;
    }

    /** Binds the factory class of the definition from its settings; a {@link Factory} is asked for its product. */
    public static <T> T createBean(FactoryDef definition, Class<T> type) {
        // No injector is passed, so unbound properties get no shared objects. A product that is
        // not a T fails the cast with ClassCastException.
        return type.cast(product(createBean(definition.getSettings(), definition.getFactory(), null)));
    }

    /**
     * Binds a new instance of type from config, taking properties that have no key from injector
     * when one is given. Keys in the section that match no property are ignored.
     */
    public static <T> T createBean(Config config, Class<T> type, BeanInjectionService injector) {
        // A section that still holds substitutions is resolved against the root config. Allowing
        // unresolved values keeps a reference that neither can satisfy from failing here; it fails
        // only when its property is read.
        final Config section = config.isResolved() ? config : config.resolveWith(root, ConfigResolveOptions.defaults().setAllowUnresolved(true));
        final T bean;
        try {
            // Any no-argument constructor serves, private ones included through setAccessible. A
            // class without one fails with NoSuchMethodException, which is reported below as a
            // Generic error.
            final Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (InvocationTargetException e) {
            // A constructor that throws is reported by its own cause, not by the reflective
            // wrapper.
            throw new ConfigException.Generic("Cannot create " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ConfigException.Generic("Cannot create " + type.getName() + ": " + e, e);
        }
        final Map<String, Property> properties = properties(type);
        final Set<String> bound = new HashSet<>();
        for (Property property : properties.values()) {
            // joinPath quotes the name where needed, so it is looked up as a single key and never
            // split into a nested path.
            final String key = com.typesafe.config.ConfigUtil.joinPath(property.name);
            Object value = null;
            if (section.hasPath(key)) {
                try {
                    value = convert(section, key, property.type, property, injector);
                } catch (ConfigException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new ConfigException.BadValue(section.origin(), property.name, type.getSimpleName() + ": " + e.getMessage(), e);
                }
            } else if (injector != null) {
                // A missing key falls back to the injector's object registered for the property's
                // raw type; for example, a List<X> property asks for List.class.
                value = injector.get(rawType(property.type));
            }
            // A null value sets nothing, so a field initializer stays in place and the property
            // stays unbound for the required check.
            if (value != null) {
                property.set(bean, value);
                bound.add(property.name);
            }
        }
        // init runs after binding and before the required check, so it can fill required fields
        // from its section itself.
        if (bean instanceof ConfigAware) {
            ((ConfigAware) bean).init(section);
        }
        for (Property property : properties.values()) {
            // A required property fails only if no key or injected object set it and its field is
            // null, primitive or absent. A field that already holds a default object passes.
            if (!bound.contains(property.name) && property.isRequired() && property.isUnset(bean)) {
                throw new ConfigException.Missing(section.origin(), property.name + " (required by " + type.getName() + ")");
            }
        }
        return bean;
    }

    public static <F> F createCustomFactory(Config config, Class<F> type) {
        return createCustomFactory(config, type, null);
    }

    public static <F> F createCustomFactory(Config config, String path, Class<F> type) {
        return createCustomFactory(config.getConfig(path), type, null);
    }

    public static <F> F createCustomFactory(Config config, String path, Class<F> type, BeanInjectionService injector) {
        return createCustomFactory(config.getConfig(path), type, injector);
    }

    public static <T> T createByCustomFactory(Config config, String path, Class<T> type, BeanInjectionService injector) {
        return createByCustomFactory(config, path, type, injector, null);
    }

    /** The product of the factory at {@code path}, or {@code defaultValue} when the path or its factory is absent or empty. */
    public static <T> T createByCustomFactory(Config config, String path, Class<T> type, BeanInjectionService injector, T defaultValue) {
        // A missing path, a missing factory key and a blank factory name such as "  " all select
        // defaultValue.
        if (!config.hasPath(path)) {
            return defaultValue;
        }
        final Config section = config.getConfig(path);
        if (!section.hasPath("factory") || section.getString("factory").trim().isEmpty()) {
            return defaultValue;
        }
        // Object.class accepts any factory class. The cast to type checks only the product and
        // fails with ClassCastException if the product is not a T.
        return type.cast(product(createCustomFactory(section, Object.class, injector)));
    }

    public static <T> T createBySpecifiedFactory(Config config, String path, Class<? extends Factory<T>> factory) {
        // The caller fixes the factory class instead of reading it from the section, and the whole
        // section at path is its settings; create() is always called.
        return createBean(config.getConfig(path), factory, null).create();
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClass(Config config, String path) {
        // The name is trimmed, so spaces around a class name in config do not break the lookup.
        final String name = config.getString(path).trim();
        try {
            // Loads through the thread's context class loader with initialize set to true, so
            // static initializers run here.
            return (Class<T>) Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError is caught too, so a class that fails to link or initialize is reported
            // against the config key instead of escaping as an Error.
            throw new ConfigException.BadValue(config.origin(), path, "Class not found: " + name, e);
        }
    }

    public static Config getConfig(Config config, String path) {
        return config.hasPath(path) ? config.getConfig(path) : null;
    }

    public static String getString(Config config, String path) {
        return getString(config, path, null);
    }

    public static String getString(Config config, String path, String defaultValue) {
        return config.hasPath(path) ? config.getString(path) : defaultValue;
    }

    public static boolean getBoolean(Config config, String path, boolean defaultValue) {
        return config.hasPath(path) ? config.getBoolean(path) : defaultValue;
    }

    public static long getDuration(Config config, String path, TimeUnit unit) {
        // There is no default here: a missing path throws the library's Missing exception.
        return config.getDuration(path, unit);
    }

    public static java.time.Duration getDuration(Config config, String path, java.time.Duration defaultValue) {
        return config.hasPath(path) ? config.getDuration(path) : defaultValue;
    }

    public static int getMemorySize(Config config, String path) {
        // getBytes parses sizes such as "64K" (65536 bytes). toIntExact throws ArithmeticException
        // above Integer.MAX_VALUE, so "2G" (2147483648) fails.
        return Math.toIntExact(config.getBytes(path));
    }

    private static <F> F createCustomFactory(Config section, Class<F> type, BeanInjectionService injector) {
        // Without a settings block the factory is bound from an empty config, which works when
        // none of its properties is required and unset.
        final Config settings = section.hasPath("settings") ? section.getConfig("settings") : ConfigFactory.empty();
        final Object factory = createBean(settings, getClass(section, "factory"), injector);
        // The type check applies to the factory bean itself, not to its product.
        if (!type.isInstance(factory)) {
            throw new ConfigException.BadValue(section.origin(), "factory", factory.getClass().getName() + " is not a " + type.getName());
        }
        return type.cast(factory);
    }

    private static Object product(Object bean) {
        // Only a Factory is replaced by its create() result; any other plug-in bean is itself the
        // product.
        return (bean instanceof Factory) ? ((Factory<?>) bean).create() : bean;
    }

    private static Object convert(Config config, String key, Type type, Property annotations, BeanInjectionService injector) {
        final Class<?> raw = rawType(type);
        if (annotations.has(BeanFactory.class)) {
            // @BeanFactory forces the plug-in layout whatever the declared type is, so even a
            // concrete class is built by the named factory.
            return product(createCustomFactory(config.getConfig(key), Object.class, injector));
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return config.getBoolean(key);
        }
        if (raw == String.class || raw == CharSequence.class) {
            return config.getString(key);
        }
        if (raw == int.class || raw == Integer.class) {
            // Reading through toLong first lets @Duration, size strings and the other long forms
            // work for int properties too. toIntExact rejects values outside the int range.
            return Math.toIntExact(toLong(config, key, annotations));
        }
        if (raw == long.class || raw == Long.class) {
            return toLong(config, key, annotations);
        }
        if (raw == double.class || raw == Double.class) {
            return config.getDouble(key);
        }
        if (raw == java.time.Duration.class) {
            return config.getDuration(key);
        }
        // Enum names match ignoring case and surrounding spaces, so "buy" finds a BUY constant.
        if (raw.isEnum()) {
            return toEnum(raw, config.getString(key));
        }
        if (raw == Path.class) {
            return Paths.get(config.getString(key));
        }
        if (raw == Class.class) {
            return getClass(config, key);
        }
        if (raw == Config.class) {
            return config.getConfig(key);
        }
        if (raw.isArray() || Collection.class.isAssignableFrom(raw)) {
            // Arrays take their element type from the component type and collections from the
            // first type argument. A raw List gets Object, so its items come back as plain
            // unwrapped values.
            final Type element = raw.isArray() ? componentType(type) : typeArgument(type, 0);
            final List<Object> items = new ArrayList<>();
            // Each item is wrapped as a one-key config and sent back through convert, so elements
            // can be of any type convert handles, nested beans included.
            for (ConfigValue item : config.getList(key)) {
                items.add(convertValue(item, element, annotations, injector));
            }
            if (raw.isArray()) {
                // The array is built from the raw element class and filled with Array.set, which
                // unboxes, so int[] and other primitive arrays work.
                final Object array = Array.newInstance(rawType(element), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(array, i, items.get(i));
                }
                return array;
            }
            // Any Set type gets a HashSet, which drops duplicate items and their order; any other
            // collection type receives the ArrayList.
            return Set.class.isAssignableFrom(raw) ? new HashSet<>(items) : items;
        }
        if (Map.class.isAssignableFrom(raw)) {
            // The map's keys are the object's keys as strings, and its values use the second type
            // argument; for example, Map<String, Long> converts each value with toLong. The
            // LinkedHashMap keeps the order in which entrySet yields the entries.
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, ConfigValue> entry : config.getObject(key).entrySet()) {
                map.put(entry.getKey(), convertValue(entry.getValue(), typeArgument(type, 1), annotations, injector));
            }
            return map;
        }
        if (raw == Object.class) {
            // An Object property receives the plain Java form of the value: a String, Number,
            // Boolean, List or Map.
            return config.getValue(key).unwrapped();
        }
        // An interface or abstract class cannot be instantiated directly, so its section is
        // treated as a plug-in when it has a factory key.
        if (isAbstract(raw) && config.hasPath(key + ".factory")) {
            return product(createCustomFactory(config.getConfig(key), Object.class, injector));
        }
        // Any other class is bound as a nested bean from the key's section and shares the
        // injector.
        return createBean(config.getConfig(key), raw, injector);
    }

    private static Object convertValue(ConfigValue value, Type type, Property annotations, BeanInjectionService injector) {
        // "v" is only a carrier key: atKey builds {v = value}, so a bare list item or map value
        // can use the same Config getters as a property.
        return convert(value.atKey("v"), "v", type, annotations, injector);
    }

    private static long toLong(Config config, String key, Property annotations) {
        // Chooses how to read a long from the property's annotations, in the order @Duration,
        // @Decimal, @Alphanumeric, then a plain number or a size.
        final Duration duration = annotations.setting(Duration.class);
        if (duration != null) {
            // The annotation's timeUnit sets the unit of the result: with milliseconds, "2s" gives
            // 2000.
            return config.getDuration(key, duration.timeUnit());
        }
        if (annotations.has(Decimal.class)) {
            // A @Decimal property holds the 64-bit encoding parsed from the decimal's text form,
            // not the number itself.
            return Decimal64Utils.parse(config.getString(key));
        }
        if (annotations.has(Alphanumeric.class)) {
            // A @Alphanumeric property holds the long that AlphanumericCodec packs from the text.
            return AlphanumericCodec.encode(config.getString(key));
        }
        // A string such as "64K" is read as a byte size, 65536; a number is read as it is.
        return (config.getValue(key).valueType() == ConfigValueType.STRING) ? config.getBytes(key) : config.getLong(key);
    }

    private static Object toEnum(Class<?> type, String name) {
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(name.trim())) {
                return constant;
            }
        }
        // The message names the enum type and the given text, and createBean turns this into a
        // BadValue for the property.
        throw new IllegalArgumentException("No " + type.getSimpleName() + " constant " + name);
    }

    private static boolean isAbstract(Class<?> type) {
        return type.isInterface() || Modifier.isAbstract(type.getModifiers());
    }

    /**
     * Reduces a generic type to the class that convert compares against. List<String> gives List,
     * T extends Number gives Number, ? extends Foo gives Foo, and T[] gives Number[] when T
     * extends Number.
     */
    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawType(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawType(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            // Only the first bound is used; for a wildcard without an explicit bound this is
            // Object.
            return rawType(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawType(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }

    private static Type componentType(Type type) {
        return (type instanceof GenericArrayType) ? ((GenericArrayType) type).getGenericComponentType() : ((Class<?>) type).getComponentType();
    }

    private static Type typeArgument(Type type, int index) {
        // A raw, unparameterized type has no arguments, so Object is assumed.
        return (type instanceof ParameterizedType) ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    /** Fields (not static, not final unless they have a setter) and one-argument setters, by property name. */
    private static Map<String, Property> properties(Class<?> type) {
        final Map<String, Property> properties = new LinkedHashMap<>();
        // Walks from type up to, but not including, Object, so inherited fields are bound too.
        // Entries keep their insertion order, and binding follows that order.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    properties.computeIfAbsent(field.getName(), Property::new).field = field;
                }
            }
        }
        // getMethods sees public methods only, inherited ones included, so a property whose setter
        // is not public is set through its field.
        for (Method method : type.getMethods()) {
            final String name = method.getName();
            if (name.length() > 3 && name.startsWith("set") && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
                // The property name is the part after "set" with its first letter lowered: setHost
                // gives host, and setIsDMA gives isDMA.
                final String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                final Property p = properties.computeIfAbsent(property, Property::new);
                // Among overloaded setters, the one already kept is replaced only by a setter
                // taking exactly the field's type. So setPort(int) is used for an int port field
                // even when setPort(String) is seen first.
                if (p.setter == null || (p.field != null && method.getParameterTypes()[0] == p.field.getType())) {
                    p.setter = method;
                }
            }
        }
        // A property without a setter always came from a field, so p.field is not null here; if
        // that field is final, nothing can set it and the property is dropped.
        properties.values().removeIf(p -> p.setter == null && Modifier.isFinal(p.field.getModifiers()));
        for (Property property : properties.values()) {
            // The setter's parameter type takes precedence over the field type, so a setter may
            // accept a different type from the field it fills.
            property.type = (property.setter != null) ? property.setter.getGenericParameterTypes()[0] : property.field.getGenericType();
        }
        return properties;
    }

    /**
     * One bindable name with its field, its setter or both; properties() fills in type, which
     * drives convert.
     */
    private static final class Property {
        final String name;
        Field field;
        Method setter;
        Type type;

        Property(String name) {
            this.name = name;
        }

        /** {@code @Required}, or a field without {@code @Optional}. */
        boolean isRequired() {
            return has(Required.class) || (field != null && !has(Optional.class));
        }

        /** Primitives always count as unset: their key must be given. */
        boolean isUnset(Object bean) {
            // A setter-only property has no field to read, so it counts as unset until its key or
            // an injected object sets it.
            if (field == null || field.getType().isPrimitive()) {
                return true;
            }
            try {
                field.setAccessible(true);
                return field.get(bean) == null;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return true;
            }
        }

        void set(Object bean, Object value) {
            try {
                if (setter != null) {
                    // Method.invoke and Field.set unbox a boxed value for a primitive parameter or
                    // field, which matters because convert returns boxed numbers.
                    setter.invoke(bean, value);
                } else {
                    field.setAccessible(true);
                    field.set(bean, value);
                }
            } catch (InvocationTargetException e) {
                // An exception thrown by the setter itself is reported with its own message.
                throw new ConfigException.BadValue(name, e.getCause().getMessage(), e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Reflective failures, such as a value of the wrong type for a field, are reported
                // with the exception's text.
                throw new ConfigException.BadValue(name, e.toString(), e);
            }
        }

        boolean has(Class<? extends Annotation> annotation) {
            return setting(annotation) != null;
        }

        /** The annotation on the field, else on the setter. */
        <A extends Annotation> A setting(Class<A> annotation) {
            final A onField = (field != null) ? field.getAnnotation(annotation) : null;
            // The field's annotation takes precedence. The setter is asked only when the field
            // lacks the annotation or there is no field, as with @Duration on a setter-only
            // property.
            return (onField != null || setter == null) ? onField : setter.getAnnotation(annotation);
        }
    }

    /** A plug-in section: the factory class and the settings it is bound from. */
    public static class FactoryDef {

        @Required
        private Class<?> factory;

        /**
         * Starts as an empty config, so a section without settings passes the required check and
         * the factory is bound from no keys.
         */
        private Config settings = ConfigFactory.empty();

        public Class<?> getFactory() {
            return factory;
        }

        public void setFactory(Class<?> factory) {
            this.factory = factory;
        }

        public Config getSettings() {
            return settings;
        }

        public void setSettings(Config settings) {
            this.settings = settings;
        }
    }
}
