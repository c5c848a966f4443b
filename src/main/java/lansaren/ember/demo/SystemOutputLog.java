package lansaren.ember.demo;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.efix.endpoint.log.MessageLog;

class SystemOutputLog implements MessageLog {

    /**
     * Read once from the "trace" system property when the class loads. Changing the property later
     * has no effect.
     */
    private static final boolean TRACE_FIX = Boolean.getBoolean("trace");

    @Override
    public void log(boolean inbound, long time, Buffer message, int offset, int length) {
        if (TRACE_FIX)
            System.out.println((inbound ? 'I' : 'O') + ": " + BufferUtil.toString(message, offset, length));
    }

    @Override
    public void flush() {}

    @Override
    public void open() {}

    @Override
    public void close() {}
}
