// Stand-in for the TimeBase client library: a stream that can be written and selected.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.InstrumentMessageInfo;

public interface DXTickStream extends TickStream {
    TickLoader<InstrumentMessageInfo> createLoader();

    TickLoader<InstrumentMessageInfo> createLoader(LoadingOptions options);

    TickCursor select(long time, SelectionOptions options, String[] types, CharSequence[] symbols);
}
