// Stand-in for the order service's message bus: what the server side of the bus is given.
package lansaren.ember.service.bus;

import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.service.EmberService;

import io.aeron.Aeron;

import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

public class MessageBusServiceContext {

    private final EmberService ember;
    private Aeron aeron;
    private Function<String, ThreadFactory> threadFactory;
    private CounterFactory counterFactory;
    private ServiceProxy serviceProxy;

    public MessageBusServiceContext(EmberService ember) {
        this.ember = ember;
    }

    public EmberService getEmber() {
        return ember;
    }

    public Aeron getAeron() {
        return aeron;
    }

    public void setAeron(Aeron aeron) {
        this.aeron = aeron;
    }

    public Function<String, ThreadFactory> getThreadFactory() {
        return threadFactory;
    }

    public void setThreadFactory(Function<String, ThreadFactory> threadFactory) {
        this.threadFactory = threadFactory;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }

    public void setCounterFactory(CounterFactory counterFactory) {
        this.counterFactory = counterFactory;
    }

    public ServiceProxy getServiceProxy() {
        return serviceProxy;
    }

    public void setServiceProxy(ServiceProxy serviceProxy) {
        this.serviceProxy = serviceProxy;
    }
}
