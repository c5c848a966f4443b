/*
 * Reads messages from the JSON file given as the only argument and writes each one to the binary
 * journal writer built from the loaded configuration. A wrong argument count prints usage and
 * exits with status 1. A missing file throws before any writer is opened.
 */
package lansaren.ember.journal;

import com.typesafe.config.Config;

import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.reader.EmberJsonJournalReader;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;

import java.io.File;
import java.io.IOException;

public class EmberJournalFromJsonConverter {

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            helpAndExit();
        }
        final String json = args[0];
        final Config conf = EmberConfig.load();

        File jsonFile = new File(json);
        if (!jsonFile.exists()) {
            throw new IOException("Json file doesn't exist: " + jsonFile);
        }

        try (EmberBinaryJournalWriter writer = EmberAppHelper.createObjectJournalWriter(conf);
             EmberJsonJournalReader reader = new EmberJsonJournalReader(jsonFile)) {
            Object message;
            // A null from read marks the end of the input, and leaving the try block then closes
            // both the writer and the reader.
            while ((message = reader.read()) != null) {
                writer.write(message);
            }
        }
    }

    private static void helpAndExit() {
        System.out.println("Ember json to journal usage:");
        System.out.println("\t1. Input json file path");

        System.exit(1);
    }
}
