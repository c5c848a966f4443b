// Stand-in for the trading message library: binary encoders of the messages, found by the message's class.
package lansaren.ember.message;

import lansaren.anvil.message.MessageLayout;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import org.agrona.ExpandableArrayBuffer;

public final class EmberEncoder {

    public static final EmberEncoder INSTANCE = new EmberEncoder();

    /** A message class gets the type id of the first message interface it implements. */
    private final ClassValue<Encoder> encoders = new ClassValue<Encoder>() {
        @Override
        protected Encoder computeValue(Class<?> type) {
            for (int id = 1; id < EmberDecoder.TYPES.length; id++) {
                Class<?> mutable = EmberDecoder.TYPES[id];
                try {
                    String name = mutable.getPackage().getName() + '.' + mutable.getSimpleName().substring(7);
                    if (Class.forName(name).isAssignableFrom(type)) {
                        return new Encoder(id, MessageLayout.of(mutable));
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("Not a message: " + type.getName());
        }
    };

    private EmberEncoder() {
    }

    @SuppressWarnings("unchecked")
    public <T> MonoEncoder<T> getEncoder(Object message) {
        return (MonoEncoder<T>) encoders.get(message.getClass());
    }

    private static final class Encoder implements MonoEncoder<Object> {
        private final int type;
        private final MessageLayout layout;

        Encoder(int type, MessageLayout layout) {
            this.type = type;
            this.layout = layout;
        }

        @Override
        public int getMessageType() {
            return type;
        }

        @Override
        public int encode(Object message, MutableBuffer buffer, int offset) {
            return encode(message, buffer, offset, EmberDecoder.VERSION);
        }

        @Override
        public int encode(Object message, MutableBuffer buffer, int offset, int version) {
            return layout.encode(layout.adapt(message), buffer, offset, version) - offset;
        }

        @Override
        public int size(Object message) {
            return layout.encode(layout.adapt(message), new ExpandableArrayBuffer(256), 0, EmberDecoder.VERSION);
        }
    }
}
