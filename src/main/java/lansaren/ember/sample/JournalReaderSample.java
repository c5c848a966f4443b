/*
 * Loads the Ember configuration, opens an object journal reader built from it, and prints each
 * record to standard output until read returns false; try-with-resources closes the reader even if
 * reading throws.
 */
package lansaren.ember.sample;

import com.typesafe.config.Config;

import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;

import java.util.function.Consumer;

public class JournalReaderSample {

    public static void main(String[] args) {
        Config config = EmberConfig.load();

        Consumer<Object> consumer = System.out::println;

        try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config)) {
            while (reader.read(consumer)) {
                // Iterate
            }
        }
    }

}
