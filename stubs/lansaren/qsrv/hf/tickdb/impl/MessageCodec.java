// Stand-in for the TimeBase client library: the stored text form of messages, one JSON object a line.
package lansaren.qsrv.hf.tickdb.impl;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.timebase.api.SchemaElement;
import lansaren.util.collections.generated.ObjectArrayList;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A line is {"time":..., "type":..., "symbol":..., "instrumentType":..., field:value...}. Fields are
 * the bean properties of the message class; nested objects and lists carry their own "type".
 * Decimal fields are written as decimal strings, alphanumeric ones as text, timestamps as ISO-8601.
 * Blank lines and lines starting with # are skipped by readers.
 */
public final class MessageCodec {
    static final String TIME = "time";
    static final String TYPE = "type";
    static final String SYMBOL = "symbol";
    static final String INSTRUMENT_TYPE = "instrumentType";
    static final String[] SHORT_NAME_PACKAGES = {
        "lansaren.timebase.api.messages.universal.", "lansaren.timebase.api.messages.",
        "lansaren.timebase.api.messages.securities.", "lansaren.timebase.api.messages.currency."
    };
    private static final Map<Class<?>, Map<String, Method[]>> PROPERTIES = new ConcurrentHashMap<>();

    private MessageCodec() {
    }

    public static String encode(InstrumentMessage message) {
        JsonObject result = new JsonObject();
        result.addProperty(TIME, formatTime(message.getTimeStampMs()));
        result.addProperty(TYPE, message instanceof RawMessage ? ((RawMessage) message).getType() : typeName(message.getClass()));
        if (message.getSymbol() != null) {
            result.addProperty(SYMBOL, message.getSymbol().toString());
        }
        if (message.getInstrumentType() != null) {
            result.addProperty(INSTRUMENT_TYPE, message.getInstrumentType().name());
        }
        if (message instanceof RawMessage) {
            ((RawMessage) message).getValues().entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
        } else {
            writeProperties(message, result);
        }
        return result.toString();
    }

    public static JsonObject parse(String line) {
        return JsonParser.parseString(line).getAsJsonObject();
    }

    public static long time(JsonObject json) {
        JsonElement time = json.get(TIME);
        if (time == null) {
            throw new IllegalArgumentException("Message without time: " + json);
        }
        return parseTime(time);
    }

    public static String type(JsonObject json) {
        JsonElement type = json.get(TYPE);
        if (type == null) {
            throw new IllegalArgumentException("Message without type: " + json);
        }
        return type.getAsString();
    }

    public static InstrumentMessage decode(JsonObject json, boolean raw, TypeLoader loader) {
        String type = type(json);
        Class<?> cls = raw ? null : loader.load(type);
        InstrumentMessage message;
        JsonObject values = new JsonObject();
        json.entrySet().forEach(e -> {
            if (!e.getKey().equals(TIME) && !e.getKey().equals(TYPE) && !e.getKey().equals(SYMBOL) && !e.getKey().equals(INSTRUMENT_TYPE)) {
                values.add(e.getKey(), e.getValue());
            }
        });
        if (cls == null) {
            RawMessage rawMessage = new RawMessage();
            rawMessage.setType(type);
            rawMessage.setValues(values);
            message = rawMessage;
        } else {
            message = (InstrumentMessage) newInstance(cls);
            bind(message, values, loader, true);
        }
        message.setTimeStampMs(time(json));
        JsonElement symbol = json.get(SYMBOL);
        message.setSymbol(symbol == null ? null : symbol.getAsString());
        JsonElement instrumentType = json.get(INSTRUMENT_TYPE);
        message.setInstrumentType(instrumentType == null ? null : InstrumentType.valueOf(instrumentType.getAsString()));
        return message;
    }

    /**
     * Sets each value through the target's setter of that name. Unknown names fail when strict and
     * are skipped otherwise.
     */
    public static void bind(Object target, JsonObject values, TypeLoader loader, boolean strict) {
        Map<String, Method[]> properties = properties(target.getClass());
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            Method[] property = properties.get(entry.getKey());
            if (property == null) {
                if (strict) {
                    throw new IllegalArgumentException("Unknown field " + entry.getKey() + " of " + target.getClass().getName());
                }
                continue;
            }
            if (entry.getValue().isJsonNull()) {
                continue;
            }
            Method setter = property[1];
            Object value = read(entry.getValue(), setter.getParameterTypes()[0], kind(property), loader);
            try {
                setter.invoke(target, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot set " + entry.getKey() + " of " + target.getClass().getName(), e);
            }
        }
    }

    public static String formatTime(long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    /** Accepts epoch milliseconds, ISO-8601 instants, "yyyy-MM-dd HH:mm:ss[.SSS]" and "yyyy-MM-dd" (UTC). */
    public static long parseTime(JsonElement value) {
        if (value.getAsJsonPrimitive().isNumber()) {
            return value.getAsLong();
        }
        String text = value.getAsString().trim();
        if (text.length() == 10) {
            return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        if (text.endsWith("Z")) {
            return Instant.parse(text).toEpochMilli();
        }
        return LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static String typeName(Class<?> cls) {
        SchemaElement schema = cls.getAnnotation(SchemaElement.class);
        if (schema != null && !schema.name().isEmpty()) {
            return schema.name();
        }
        for (String pkg : SHORT_NAME_PACKAGES) {
            if (cls.getName().equals(pkg + cls.getSimpleName())) {
                return cls.getSimpleName();
            }
        }
        return cls.getName();
    }

    private static void writeProperties(Object source, JsonObject target) {
        for (Map.Entry<String, Method[]> entry : properties(source.getClass()).entrySet()) {
            String name = entry.getKey();
            if (entry.getValue()[0] == null || name.equals(SYMBOL) || name.equals("timeStampMs") || name.equals(INSTRUMENT_TYPE)) {
                continue;
            }
            try {
                JsonElement value = write(entry.getValue()[0].invoke(source), kind(entry.getValue()));
                if (value != null) {
                    target.add(name, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + name + " of " + source.getClass().getName(), e);
            }
        }
    }

    private static JsonElement write(Object value, Class<? extends Annotation> kind) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            long v = (Long) value;
            if (kind == Decimal.class) {
                return v == Decimal64Utils.NULL ? null : new JsonPrimitive(Decimal64Utils.toString(v));
            }
            if (kind == Alphanumeric.class) {
                return v == AlphanumericCodec.NULL ? null : new JsonPrimitive(AlphanumericCodec.decode(v));
            }
            if (kind == Timestamp.class) {
                return v == Long.MIN_VALUE ? null : new JsonPrimitive(formatTime(v));
            }
            return new JsonPrimitive(v);
        }
        if (value instanceof Double || value instanceof Float) {
            return Double.isNaN(((Number) value).doubleValue()) ? null : new JsonPrimitive((Number) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof CharSequence || value instanceof Enum) {
            return new JsonPrimitive(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
        }
        if (value instanceof ObjectArrayList || value instanceof Collection) {
            JsonArray array = new JsonArray();
            if (value instanceof ObjectArrayList) {
                ObjectArrayList<?> list = (ObjectArrayList<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    array.add(write(list.get(i), null));
                }
            } else {
                ((Collection<?>) value).forEach(item -> array.add(write(item, null)));
            }
            return array;
        }
        JsonObject object = new JsonObject();
        object.addProperty(TYPE, typeName(value.getClass()));
        writeProperties(value, object);
        return object;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(JsonElement value, Class<?> type, Class<? extends Annotation> kind, TypeLoader loader) {
        if (type == long.class || type == Long.class) {
            return readLong(value, kind);
        }
        if (type == int.class || type == Integer.class) {
            return value.getAsInt();
        }
        if (type == double.class || type == Double.class) {
            return value.getAsDouble();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value.getAsBoolean();
        }
        if (type == String.class || type == CharSequence.class) {
            return value.getAsString();
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value.getAsString());
        }
        if (value.isJsonArray()) {
            ObjectArrayList<Object> objects = type.isAssignableFrom(ObjectArrayList.class) ? new ObjectArrayList<>() : null;
            List<Object> list = objects == null ? new ArrayList<>() : null;
            for (JsonElement item : value.getAsJsonArray()) {
                Object element = read(item, Object.class, null, loader);
                if (objects != null) {
                    objects.add(element);
                } else {
                    list.add(element);
                }
            }
            return objects != null ? objects : list;
        }
        JsonObject object = value.getAsJsonObject().deepCopy();
        JsonElement typeName = object.remove(TYPE);
        Class<?> cls = typeName == null ? type : loader.load(typeName.getAsString());
        if (cls == null || cls == Object.class) {
            throw new IllegalArgumentException("Unknown type of " + value);
        }
        Object result = newInstance(cls);
        bind(result, object, loader, true);
        return result;
    }

    /**
     * Without an annotation, a bare integer is a plain long, a quoted number a decimal, a date a
     * timestamp and any other text an alphanumeric code.
     */
    private static long readLong(JsonElement value, Class<? extends Annotation> kind) {
        String text = value.getAsString().trim();
        if (kind == Decimal.class) {
            return Decimal64Utils.parse(text);
        }
        if (kind == Alphanumeric.class) {
            return AlphanumericCodec.encode(text);
        }
        if (kind == Timestamp.class) {
            return parseTime(value);
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            return text.matches("-?\\d+") ? value.getAsLong() : Decimal64Utils.parse(text);
        }
        if (text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|NaN")) {
            return Decimal64Utils.parse(text);
        }
        if (text.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
            return parseTime(value);
        }
        return AlphanumericCodec.encode(text);
    }

    private static Class<? extends Annotation> kind(Method[] property) {
        for (Method method : property) {
            if (method == null) {
                continue;
            }
            List<Annotation> annotations = new ArrayList<>(Arrays.asList(method.getAnnotations()));
            if (method.getParameterCount() == 1) {
                annotations.addAll(Arrays.asList(method.getParameterAnnotations()[0]));
            }
            for (Annotation annotation : annotations) {
                Class<? extends Annotation> type = annotation.annotationType();
                if (type == Decimal.class || type == Alphanumeric.class || type == Timestamp.class) {
                    return type;
                }
            }
        }
        return null;
    }

    /** Name to {getter or null, setter}, from the public one-argument setters. */
    private static Map<String, Method[]> properties(Class<?> cls) {
        return PROPERTIES.computeIfAbsent(cls, c -> {
            Map<String, Method[]> result = new TreeMap<>();
            for (Method setter : c.getMethods()) {
                if (setter.getName().length() > 3 && setter.getName().startsWith("set") && setter.getParameterCount() == 1) {
                    String suffix = setter.getName().substring(3);
                    Method getter = method(c, "get" + suffix);
                    if (getter == null) {
                        getter = method(c, "is" + suffix);
                    }
                    String name = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
                    Method[] existing = result.get(name);
                    if (existing == null || getter != null && getter.getReturnType() == setter.getParameterTypes()[0]) {
                        result.put(name, new Method[]{getter, setter});
                    }
                }
            }
            return result;
        });
    }

    private static Method method(Class<?> cls, String name) {
        try {
            return cls.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object newInstance(Class<?> cls) {
        try {
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
    }
}
