// Stand-in for the server's TimeBase helpers: the "timebase" factory of the config, an unopened database for the url.
package lansaren.ember.service.timebase;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Required;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;

public class TimebaseFactory implements Factory<DXTickDB> {
    @Required
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public DXTickDB create() {
        return TickDBFactory.createFromUrl(url);
    }
}
