// Stand-in for the TimeBase client library: the database, kept as one text file per stream in a folder.
package lansaren.qsrv.hf.tickdb.comm.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import lansaren.qsrv.hf.tickdb.impl.FileCursor;
import lansaren.qsrv.hf.tickdb.impl.FileStream;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.RemoteTickDB;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import lansaren.thread.affinity.AffinityConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TickDBClient implements RemoteTickDB {
    private static final String SUFFIX = ".txt";
    private static final Pattern QUERY = Pattern.compile("(?is)\\s*select\\s+\\*\\s+from\\s+(.+?)(?:\\s+where\\s+(.+?))?\\s*");
    private static final Pattern EQUALS = Pattern.compile("(?s)\\s*(\\w+)\\s*(==|=|!=)\\s*'([^']*)'\\s*");
    private static final Pattern IN = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*");

    private final Path folder;
    private volatile boolean open;
    private boolean readOnly;

    public TickDBClient(Path folder) {
        this.folder = folder;
    }

    /** The stand-in runs no threads of its own, so there is nothing to pin. */
    public void setAffinityConfig(AffinityConfig config) {
    }

    @Override
    public void open(boolean readOnly) {
        try {
            if (!readOnly) {
                Files.createDirectories(folder);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.readOnly = readOnly;
        this.open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public DXTickStream getStream(String key) {
        checkOpen();
        Path file = folder.resolve(key + SUFFIX);
        return Files.exists(file) ? new FileStream(this, key, file) : null;
    }

    @Override
    public DXTickStream createStream(String key) {
        checkWritable();
        Path file = folder.resolve(key + SUFFIX);
        try {
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new FileStream(this, key, file);
    }

    @Override
    public TickCursor select(long time, SelectionOptions options, String[] types, CharSequence[] symbols, TickStream... streams) {
        checkOpen();
        List<String> typeList = types == null ? null : Arrays.asList(types);
        List<String> symbolList = symbols == null ? null : Arrays.stream(symbols).map(CharSequence::toString).collect(Collectors.toList());
        Predicate<JsonObject> filter = json -> (typeList == null || typeList.contains(json.get("type").getAsString()))
            && (symbolList == null || json.has("symbol") && symbolList.contains(json.get("symbol").getAsString()));
        List<FileStream> list = new ArrayList<>();
        for (TickStream stream : streams) {
            if (stream == null) {
                throw new IllegalArgumentException("Selecting from a stream that does not exist");
            }
            list.add((FileStream) stream);
        }
        return new FileCursor(time, options == null ? new SelectionOptions() : options, filter, list);
    }

    /**
     * Only "select * from" one or more comma-separated stream keys, optionally followed by a where
     * clause, is understood here, while real QQL also accepts projections, expressions and much
     * more. Anything else, or a key whose file does not exist, throws IllegalArgumentException.
     */
    @Override
    public InstrumentMessageSource executeQuery(String qql) {
        Matcher query = QUERY.matcher(qql == null ? "" : qql);
        if (!query.matches()) {
            throw new IllegalArgumentException("Unsupported query: " + qql);
        }
        List<FileStream> streams = new ArrayList<>();
        for (String key : query.group(1).split(",")) {
            DXTickStream stream = getStream(key.trim().replaceAll("^[\"']|[\"']$", ""));
            if (stream == null) {
                throw new IllegalArgumentException("Unknown stream " + key.trim() + " in query: " + qql);
            }
            streams.add((FileStream) stream);
        }
        return new FileCursor(Long.MIN_VALUE, new SelectionOptions(), where(query.group(2)), streams);
    }

    /** The conditions of a query's where clause, joined by "and"; null accepts all. */
    public static Predicate<JsonObject> where(String conditions) {
        Predicate<JsonObject> filter = json -> true;
        if (conditions != null) {
            for (String condition : conditions.split("(?i)\\s+and\\s+")) {
                filter = filter.and(condition(condition, conditions));
            }
        }
        return filter;
    }

    /** field = 'v', field == 'v', field != 'v' or field in ('a', 'b'); fields are stored names. */
    private static Predicate<JsonObject> condition(String text, String qql) {
        Matcher equals = EQUALS.matcher(text);
        Matcher in = IN.matcher(text);
        if (equals.matches()) {
            String field = equals.group(1);
            String value = equals.group(3);
            boolean negate = equals.group(2).equals("!=");
            return json -> value.equals(text(json.get(field))) != negate;
        }
        if (in.matches()) {
            String field = in.group(1);
            List<String> values = Arrays.stream(in.group(2).split(","))
                .map(v -> v.trim().replaceAll("^'|'$", "")).collect(Collectors.toList());
            return json -> values.contains(text(json.get(field)));
        }
        throw new IllegalArgumentException("Unsupported condition " + text + " in query: " + qql);
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public void checkWritable() {
        checkOpen();
        if (readOnly) {
            throw new IllegalStateException("TimeBase is open read-only: " + folder);
        }
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("TimeBase is not open: " + folder);
        }
    }

    @Override
    public String toString() {
        return "TimeBase at " + folder + " for " + TickDBFactory.getApplicationName();
    }
}
