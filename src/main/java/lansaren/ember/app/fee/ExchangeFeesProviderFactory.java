/*
 * Builds an ExchangeFeesProvider from a caller-supplied tick database and thread factory.
 */
package lansaren.ember.app.fee;

import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.concurrent.ThreadFactory;

public interface ExchangeFeesProviderFactory {
    ExchangeFeesProvider create(DXTickDB tickDB, ThreadFactory threadFactory);
}
