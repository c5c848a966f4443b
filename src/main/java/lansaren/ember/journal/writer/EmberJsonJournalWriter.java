/*
 * Writes messages as a JSON document of the form `{"messages":[ ... ]}`. The constructor writes
 * the opening, `write` appends each object's `toString` as raw text, and `close` writes the
 * closing brackets. The output is complete JSON only after `close` has run, and only if every
 * message's text is itself valid JSON.
 */
package lansaren.ember.journal.writer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.io.IoUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EmberJsonJournalWriter implements EmberJournalWriter {

    private final JsonGenerator generator;
    /**
     * The first element written gets no leading separator; every later one is preceded by `",\n"`.
     */
    private boolean isFirst = true;

    public EmberJsonJournalWriter(String jsonFile) {
        // Parent directories are created first, so a path in a new directory can be opened.
        IoUtil.createParentDirectories(jsonFile);

        BufferedOutputStream stream = null;
        JsonGenerator generator = null;

        try {
            stream = new BufferedOutputStream(new FileOutputStream(jsonFile));
            generator = new JsonFactory().createGenerator(stream);
            writeHeader(generator);
            this.generator = generator;
        } catch (Throwable e) {
            // On failure, whatever was already opened is closed before the exception is rethrown
            // unchecked.
            CloseHelper.close(stream, generator);
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * Writes into a stream supplied by the caller; closing the generator at `close` may also close
     * that stream.
     */
    public EmberJsonJournalWriter(OutputStream stream) {
        JsonGenerator generator = null;

        try {
            generator = new JsonFactory().createGenerator(stream);
            writeHeader(generator);
            this.generator = generator;
        } catch (Throwable e) {
            CloseHelper.close(generator);
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    @Override
    public void write(Object object) {
        try {
            if (isFirst)
                isFirst = false;
            else
                generator.writeRaw(",\n");
            // Raw output bypasses the generator's quoting, so the text goes out exactly as
            // `toString` produces it.
            generator.writeRaw(object.toString());
        } catch (IOException e) {
            LangUtil.rethrowUnchecked(e);
        }
    }

    @Override
    public void close() {
        try {
            // The trailer must come before the generator is closed, or the array and object stay
            // unterminated.
            writeTrailer(generator);
            CloseHelper.close(generator);
        } catch (IOException e) {
            LangUtil.rethrowUnchecked(e);
        }
    }

    private static void writeHeader(JsonGenerator generator) throws IOException {
        generator.writeStartObject();
        generator.writeRaw('\n');
        generator.writeArrayFieldStart("messages");
        generator.writeRaw('\n');
    }

    private static void writeTrailer(JsonGenerator generator) throws IOException {
        generator.writeRaw('\n');
        generator.writeEndArray();
        generator.writeRaw('\n');
        generator.writeEndObject();
    }
}
