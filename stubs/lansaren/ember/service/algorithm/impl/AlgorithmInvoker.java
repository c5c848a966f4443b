// Stand-in for the server's algorithm framework: decodes one message and calls the proxy with it.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.ember.service.EmberInvoker;

public class AlgorithmInvoker {
    private final EmberInvoker<AlgorithmProxy> invoker = new EmberInvoker<>();

    public void invoke(boolean maintainSequence, int messageType, MutableBuffer buffer, int offset, int length, AlgorithmProxy proxy) {
        invoker.invoke(maintainSequence, messageType, buffer, offset, length, proxy);
    }
}
