/*
 * Runs a journal through a JavaScript `transform(message)` function and writes the results to a
 * new binary journal. Configuration supplies both the reader of the existing journal and the
 * writer's layout. `run` feeds each message to `transform`, which keeps a running sequence number.
 * Non-null results from the script go to `write`, which stamps that sequence onto trade messages.
 * The script can also emit messages of its own through a `writer` consumer that the constructor
 * binds into the engine. When the final message is dropped, a `SequenceReset` is appended so the
 * output still records the last sequence reached.
 */
package lansaren.ember.journal.tf;

import com.typesafe.config.Config;

import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.message.MutableSequenceReset;
import lansaren.anvil.message.SequenceReset;
import lansaren.anvil.util.CloseHelper;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.trade.MutableTradeApiMessage;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JournalTransformer implements AutoCloseable {

    private static final String DEFAULT_JAVASCRIPT_ENGINE = "nashorn";
    private static final String TRANSFORM_METHOD_NAME = "transform";

    /**
     * The script engine that evaluated the script; `transform` calls its global `transform`
     * function once per input message.
     */
    private final Invocable transformationFunction;
    private final EmberBinaryJournalReader reader;
    private final EmberBinaryJournalWriter writer;

    /**
     * Sequence of the message now being processed: incremented per input, overridden by any
     * `SequenceReset`, and stamped onto every trade message written.
     */
    private long messageSequenceNumber;
    /**
     * True when the script returned null for the most recent input; only its value after the last
     * message matters to `run`.
     */
    private boolean isLastMessageErased;

    /**
     * Bound as `writer` in the script, so `writer.accept(obj)` emits extra messages through the
     * same stamping path as returned results.
     */
    private final Consumer<ApiMessage> writerChannel = this::write;

    private JournalTransformer(String scriptFile, String outputDir) throws IOException {
        Config config = EmberConfig.load();

        // Reader and writer are opened before the script is loaded, so a script failure must close
        // both before the exception is rethrown.
        this.reader = EmberAppHelper.createObjectJournalReader(config);
        this.writer = createObjectJournalWriter(config, outputDir);

        try {
            this.transformationFunction = readScript(scriptFile);
        } catch (Throwable e) {
            close();
            throw e;
        }

        // expose "writer" channel to the Javascript engine
        ScriptEngine transforming = (ScriptEngine) transformationFunction;
        // The binding is added after the script has been evaluated, so top-level script code
        // cannot use `writer`; only functions called later, such as `transform`, can.
        transforming.put("writer", writerChannel);
    }

    @Override
    public void close() {
        CloseHelper.close(reader);
        CloseHelper.close(writer);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0)
            throw new IllegalArgumentException("Arguments: <javaScriptFile>");

        String scriptFile = args[0];
        // An optional second argument overrides the output directory; otherwise the `new`
        // subdirectory of the configured journal directory is used.
        String outputDir = args.length > 1 ? args[1] : null;

        try (JournalTransformer transformer = new JournalTransformer(scriptFile, outputDir)) {
            transformer.run();
        }
    }

    private void run() {
        Consumer<Object> consumer = this::transform;

        // `read` returns false once the journal is exhausted, which ends the loop.
        while (reader.read(consumer))
            ;

        // If the script dropped the final input, the output would end before the sequence reached;
        // the reset carries that number instead.
        if (isLastMessageErased) {
            MutableSequenceReset resetMessage = new MutableSequenceReset();
            resetMessage.setSequence(messageSequenceNumber);
            write(resetMessage);
        }
    }

    private void transform(Object message) {
        // Counting happens before the reset check, so a reset takes exactly its own sequence.
        // Example: after 5 messages the count is 5; a reset of 100 sets it to 100, and the next
        // message gets 101.
        messageSequenceNumber++;

        try {
            if (message instanceof SequenceReset)
                messageSequenceNumber = ((SequenceReset) message).getSequence();

            // A null result drops the message; any other object is written. Script and
            // missing-function failures become unchecked exceptions that stop `run`.
            Object result = transformationFunction.invokeFunction(TRANSFORM_METHOD_NAME, message);

            if (result != null) {
                isLastMessageErased = false;
                write(result);
            } else {
                isLastMessageErased = true;
            }

        } catch (ScriptException e) {
            throw new RuntimeException("JavaScript Error: " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Script doesn't define method " + TRANSFORM_METHOD_NAME, e);
        }
    }

    private void write(Object result) {
        // Only mutable trade messages are renumbered. Several writes made while one input is
        // handled all receive that input's sequence.
        if (result instanceof MutableTradeApiMessage)
            ((MutableTradeApiMessage) result).setSequence(messageSequenceNumber);

        if (writer != null)
            writer.write(result);
    }

    private static EmberBinaryJournalWriter createObjectJournalWriter(Config config, String outputDir) {
        JournalDef definition = EmberAppHelper.createJournalDefinition(config);
        // The other journal settings are copied from the configured definition, so only the
        // location differs from the source journal.
        Path altDirectory = outputDir != null ? Paths.get(outputDir) : definition.getDirectory().resolve("new");

        System.out.println("Will be writing journal into \"" + altDirectory.toAbsolutePath() + '"');

        return new EmberBinaryJournalWriter(new JournalWriter(
                altDirectory,
                EmberAppInfo.JOURNAL_VERSION,
                definition.getSegmentCount(),
                definition.getSegmentSize(),
                definition.getPartitionSize(),
                System.currentTimeMillis(),
                definition.isChecksum()
        ));
    }

    @Nonnull
    private static Invocable readScript(String scriptFile) throws IOException {
        try {
            // The script is evaluated once here, which defines its global functions before any
            // `transform` call.
            ScriptEngine engine = new ScriptEngineManager().getEngineByName(DEFAULT_JAVASCRIPT_ENGINE);
            try (FileReader script = new FileReader(scriptFile)) {
                engine.eval(script);
            }
            return (Invocable) engine;
        } catch (ScriptException e) {
            throw new RuntimeException("JS Error: " + e.getMessage() + " in " + scriptFile, e);
        } catch (FileNotFoundException e) {
            // Replaces the reader's own message with one naming the missing script path.
            throw new FileNotFoundException("Script file: \"" + scriptFile + "\" does not exists");
        }
    }
}
