/*
 * Writes messages from the configured binary journal as JSON, either to a file named by the first
 * argument or, with no argument, to standard output. An optional predicate selects which messages
 * are written. The shared ACCEPT_ALL instance is recognised by identity, so the unfiltered path
 * skips the per-message test. When a file is named, it is checked first: an existing file is
 * refused, and so is a file placed directly in the journal directory.
 */
package lansaren.ember.journal;

import com.typesafe.config.Config;

import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.journal.writer.EmberJsonJournalWriter;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EmberJournalToJsonConverter {
    public static final Predicate<Object> ACCEPT_ALL = o -> true;

    public static void main(String[] args) throws Exception {
        Config conf = EmberConfig.load();
        String jsonFile = args.length > 0 ? args[0] : null;
        journalToJson(jsonFile, conf);
    }

    public static void journalToJson(String json, Config conf) throws Exception {
        journalToJson(json, conf, ACCEPT_ALL);
    }

    public static void journalToJson(String json, Config conf, Predicate<Object> filter) throws Exception {
        if (json != null) {
            verifyJsonFile(conf, json);
        }
        try (
            EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(conf);
            EmberJsonJournalWriter writer = json == null ? new EmberJsonJournalWriter(System.out) : new EmberJsonJournalWriter(json);
        ) {
            Consumer<Object> consumer;
            // This is an identity comparison. A different predicate that always returns true takes
            // the filtering branch and produces the same output.
            if (filter == ACCEPT_ALL) {
                consumer = writer::write;
            } else {
                consumer = o -> {
                    if (filter.test(o)) {
                        writer.write(o);
                    }
                };
            }

            // The loop body is empty because the consumer does all the work. read returns false
            // when the journal has no more messages.
            while (reader.read(consumer)) {

            }
        }
    }

    private static void verifyJsonFile(Config conf, String json) throws Exception {
        Path jsonFile = Paths.get(json).toAbsolutePath();
        Path jsonDir = jsonFile.getParent();

        Path journalDir = EmberAppHelper.createJournalDefinition(conf).getDirectory().toAbsolutePath();

        if (Files.exists(jsonFile)) {
            throw new FileAlreadyExistsException(null, null, "Json file: " + jsonFile + " already exists");
        }

        // Only the immediate parent is compared, so a file in a subdirectory of the journal
        // directory is accepted.
        if (journalDir.equals(jsonDir)) {
            throw new FileSystemException(null, null, "Json file:" + jsonFile + " must not be located under journal directory: " + journalDir);
        }
    }
}
