// Stand-in for the framework message library: per-class field table that copies messages and writes/reads their JSON and binary forms.
package lansaren.anvil.message;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Fields are taken from the class and its superclasses (each level sorted by name); the kind of a long comes from the
 * annotation on its setter. Binary form: longs 8 bytes, ints 4, booleans and enums 1 (ordinal, -1 for none),
 * text as int length (-1 for null) and UTF-8 bytes, lists as int count (-1 for null) and their elements' fields.
 */
public final class MessageLayout {

    /** Journal version in which a field first appears; the binary forms of older versions leave it out. */
    private static final Map<String, Integer> SINCE = new HashMap<>();

    static {
        SINCE.put("externalOrderId", 8);
        SINCE.put("userData", 12);
        SINCE.put("aggressorSide", 16);
        SINCE.put("multiLegReportingType", 18);
        SINCE.put("attributes", 20);
        SINCE.put("cancelOrders", 22);
    }

    private static final ClassValue<MessageLayout> LAYOUTS = new ClassValue<MessageLayout>() {
        @Override
        protected MessageLayout computeValue(Class<?> type) {
            return new MessageLayout(type);
        }
    };

    private static final int LONG = 0, ALPHANUMERIC = 1, DECIMAL = 2, TIMESTAMP = 3, INT = 4, BOOLEAN = 5, ENUM = 6,
            TEXT = 7, LIST = 8;

    private final Class<?> type;
    private final String name;
    private final Field[] fields;
    private final int[] kinds;
    private final int[] since;
    private final MessageLayout[] elements;
    private final Object[] defaults;
    final MutableMessage prototype;

    /** The layout of the class, or of the class it extends for an anonymous one. */
    public static MessageLayout of(Class<?> type) {
        return LAYOUTS.get(type.isAnonymousClass() ? type.getSuperclass() : type);
    }

    private MessageLayout(Class<?> type) {
        this.type = type;
        this.name = type.getSimpleName().startsWith("Mutable") ? type.getSimpleName().substring(7) : type.getSimpleName();
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != MutableMessage.class; c = c.getSuperclass()) {
            Field[] declared = c.getDeclaredFields();
            Arrays.sort(declared, Comparator.comparing(Field::getName));
            List<Field> level = new ArrayList<>();
            for (Field field : declared) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    level.add(field);
                }
            }
            list.addAll(0, level);
        }
        int n = list.size();
        fields = list.toArray(new Field[n]);
        kinds = new int[n];
        since = new int[n];
        elements = new MessageLayout[n];
        defaults = new Object[n];
        for (int i = 0; i < n; i++) {
            Field field = fields[i];
            Method setter = setter(field);
            kinds[i] = kind(field.getType(), setter.getParameterAnnotations()[0]);
            since[i] = SINCE.getOrDefault(field.getName(), 1);
            if (kinds[i] == LIST) {
                Class<?> element = (Class<?>) ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
                elements[i] = of(mutableClass(element));
            }
        }
        prototype = Modifier.isAbstract(type.getModifiers()) ? null : create();
        if (prototype != null) {
            for (int i = 0; i < n; i++) {
                defaults[i] = get(fields[i], prototype);
            }
        }
    }

    public String name() {
        return name;
    }

    public MutableMessage create() {
        try {
            return (MutableMessage) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /** The mutable class of a message interface: MutableX beside X. */
    public static Class<?> mutableClass(Class<?> type) {
        if (MutableMessage.class.isAssignableFrom(type)) {
            return type;
        }
        try {
            return Class.forName(type.getPackage().getName() + ".Mutable" + type.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No mutable form of " + type.getName());
        }
    }

    /** The source as an instance of this layout's class (a copy when it is another implementation). */
    public MutableMessage adapt(Object source) {
        if (type.isInstance(source)) {
            return (MutableMessage) source;
        }
        MutableMessage result = create();
        copy(source, result);
        return result;
    }

    void copy(Object source, MutableMessage target) {
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Object value;
            if (field.getDeclaringClass().isInstance(source)) {
                value = get(field, source);
            } else {
                String property = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
                Method has = method(source, "has" + property);
                Method getter = method(source, (kinds[i] == BOOLEAN ? "is" : "get") + property);
                if (getter == null) {
                    continue;
                }
                value = has != null && !(Boolean) invoke(has, source) ? defaults[i] : invoke(getter, source);
            }
            if (value != null && kinds[i] == TEXT) {
                value = value.toString();
            } else if (value != null && kinds[i] == LIST) {
                ObjectList<?> from = (ObjectList<?>) value;
                ObjectArrayList<Object> to = new ObjectArrayList<>();
                for (int j = 0; j < from.size(); j++) {
                    Object element = from.getObjectNoRangeCheck(j);
                    to.add(element instanceof MutableMessage ? ((MutableMessage) element).copy() : element);
                }
                value = to;
            }
            set(field, target, value);
        }
    }

    // JSON

    void writeJson(MutableMessage message, StringBuilder out, boolean withType) {
        out.append('{');
        boolean first = true;
        if (withType) {
            out.append("\"$type\":\"").append(name).append('"');
            first = false;
        }
        for (int i = 0; i < fields.length; i++) {
            Object value = get(fields[i], message);
            if (Objects.equals(value, defaults[i])) {
                continue;
            }
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append('"').append(fields[i].getName()).append("\":");
            switch (kinds[i]) {
                case ALPHANUMERIC: quote(out, AlphanumericCodec.decode((Long) value)); break;
                case DECIMAL: quote(out, Decimal64Utils.toString((Long) value)); break;
                case TIMESTAMP: quote(out, Instant.ofEpochMilli((Long) value).toString()); break;
                case ENUM: quote(out, ((Enum<?>) value).name()); break;
                case TEXT: quote(out, (CharSequence) value); break;
                case LIST:
                    ObjectList<?> list = (ObjectList<?>) value;
                    out.append('[');
                    for (int j = 0; j < list.size(); j++) {
                        if (j > 0) {
                            out.append(',');
                        }
                        elements[i].writeJson(elements[i].adapt(list.getObjectNoRangeCheck(j)), out, false);
                    }
                    out.append(']');
                    break;
                default: out.append(value);
            }
        }
        out.append('}');
    }

    private static void quote(StringBuilder out, CharSequence text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    /** Reads the fields of the object the parser is in, up to and including its END_OBJECT. */
    public void readJson(JsonParser parser, MutableMessage message) throws IOException {
        JsonToken token;
        while ((token = parser.nextToken()) == JsonToken.FIELD_NAME) {
            int i = indexOf(parser.currentName());
            token = parser.nextToken();
            if (i < 0) {
                throw new IOException("Unknown field \"" + parser.currentName() + "\" in " + name);
            }
            Object value = defaults[i];
            if (token != JsonToken.VALUE_NULL) {
                String text = parser.getText();
                switch (kinds[i]) {
                    case LONG: value = parser.getLongValue(); break;
                    case INT: value = parser.getIntValue(); break;
                    case BOOLEAN: value = parser.getBooleanValue(); break;
                    case ALPHANUMERIC: value = AlphanumericCodec.encode(text); break;
                    case DECIMAL: value = Decimal64Utils.parse(text); break;
                    case TIMESTAMP: value = token == JsonToken.VALUE_STRING ? Instant.parse(text).toEpochMilli() : parser.getLongValue(); break;
                    case ENUM: value = enumValue(fields[i].getType(), text); break;
                    case TEXT: value = text; break;
                    default:
                        if (token != JsonToken.START_ARRAY) {
                            throw new IOException("Expected an array for \"" + fields[i].getName() + "\"");
                        }
                        ObjectArrayList<Object> list = new ObjectArrayList<>();
                        while (parser.nextToken() == JsonToken.START_OBJECT) {
                            MutableMessage element = elements[i].create();
                            elements[i].readJson(parser, element);
                            list.add(element);
                        }
                        value = list;
                }
            }
            set(fields[i], message, value);
        }
        if (token != JsonToken.END_OBJECT) {
            throw new IOException("Expected end of object, but: " + token);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String text) {
        return Enum.valueOf((Class<Enum>) type, text);
    }

    private int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(field)) {
                return i;
            }
        }
        return -1;
    }

    // Binary

    /** Writes the message at offset and returns the offset after it. */
    public int encode(MutableMessage message, MutableDirectBuffer buffer, int offset, int version) {
        for (int i = 0; i < fields.length; i++) {
            if (since[i] > version) {
                continue;
            }
            Object value = get(fields[i], message);
            switch (kinds[i]) {
                case INT: buffer.putInt(offset, (Integer) value); offset += 4; break;
                case BOOLEAN: buffer.putByte(offset++, (byte) ((Boolean) value ? 1 : 0)); break;
                case ENUM: buffer.putByte(offset++, (byte) (value == null ? -1 : ((Enum<?>) value).ordinal())); break;
                case TEXT:
                    if (value == null) {
                        buffer.putInt(offset, -1);
                        offset += 4;
                    } else {
                        offset += buffer.putStringUtf8(offset, (String) value);
                    }
                    break;
                case LIST:
                    ObjectList<?> list = (ObjectList<?>) value;
                    buffer.putInt(offset, list == null ? -1 : list.size());
                    offset += 4;
                    for (int j = 0; list != null && j < list.size(); j++) {
                        offset = elements[i].encode(elements[i].adapt(list.getObjectNoRangeCheck(j)), buffer, offset, version);
                    }
                    break;
                default: buffer.putLong(offset, (Long) value); offset += 8;
            }
        }
        return offset;
    }

    /** Reads the message at offset into the given one and returns the offset after it. */
    public int decode(DirectBuffer buffer, int offset, int version, MutableMessage message) {
        for (int i = 0; i < fields.length; i++) {
            if (since[i] > version) {
                continue;
            }
            Object value;
            switch (kinds[i]) {
                case INT: value = buffer.getInt(offset); offset += 4; break;
                case BOOLEAN: value = buffer.getByte(offset++) != 0; break;
                case ENUM:
                    int ordinal = buffer.getByte(offset++);
                    value = ordinal < 0 ? null : fields[i].getType().getEnumConstants()[ordinal];
                    break;
                case TEXT:
                    int length = buffer.getInt(offset);
                    value = length < 0 ? null : buffer.getStringUtf8(offset);
                    offset += 4 + Math.max(length, 0);
                    break;
                case LIST:
                    int size = buffer.getInt(offset);
                    offset += 4;
                    ObjectArrayList<Object> list = size < 0 ? null : new ObjectArrayList<>();
                    for (int j = 0; j < size; j++) {
                        MutableMessage element = elements[i].create();
                        offset = elements[i].decode(buffer, offset, version, element);
                        list.add(element);
                    }
                    value = list;
                    break;
                default: value = buffer.getLong(offset); offset += 8;
            }
            set(fields[i], message, value);
        }
        return offset;
    }

    // Reflection

    private static int kind(Class<?> type, Annotation[] annotations) {
        if (type == long.class) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof Alphanumeric) {
                    return ALPHANUMERIC;
                } else if (annotation instanceof Decimal) {
                    return DECIMAL;
                } else if (annotation instanceof Timestamp) {
                    return TIMESTAMP;
                }
            }
            return LONG;
        }
        return type == int.class ? INT : type == boolean.class ? BOOLEAN : type.isEnum() ? ENUM :
                type == CharSequence.class ? TEXT : LIST;
    }

    private static Method setter(Field field) {
        String name = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
        try {
            return field.getDeclaringClass().getMethod(name, field.getType());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No " + name + " in " + field.getDeclaringClass().getName());
        }
    }

    private static Method method(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }
}
