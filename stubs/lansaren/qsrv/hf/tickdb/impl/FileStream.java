// Stand-in for the TimeBase client library: a stream kept in the text file <folder>/<key>.txt.
package lansaren.qsrv.hf.tickdb.impl;

import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.comm.client.TickDBClient;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;

import java.nio.file.Path;

public final class FileStream implements DXTickStream {
    private final TickDBClient db;
    private final String key;
    private final Path file;

    public FileStream(TickDBClient db, String key, Path file) {
        this.db = db;
        this.key = key;
        this.file = file;
    }

    @Override
    public String getKey() {
        return key;
    }

    Path file() {
        return file;
    }

    @Override
    public TickLoader<InstrumentMessageInfo> createLoader() {
        return createLoader(new LoadingOptions());
    }

    @Override
    public TickLoader<InstrumentMessageInfo> createLoader(LoadingOptions options) {
        db.checkWritable();
        return new FileLoader(file, options.writeMode == LoadingOptions.WriteMode.TRUNCATE);
    }

    @Override
    public TickCursor select(long time, SelectionOptions options, String[] types, CharSequence[] symbols) {
        return db.select(time, options, types, symbols, this);
    }

    @Override
    public String toString() {
        return key;
    }
}
