/*
 * Writes an empty ember.conf and a journal of sample orders under a temp home, runs the journal
 * reader sample in a child JVM with that home, and checks that it prints every message in journal
 * order. The printed JSON lines are compared with each message's toString.
 */
package lansaren.ember.sample;

import com.typesafe.config.ConfigFactory;

import lansaren.ember.app.ChildJvm;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.JournalToolsTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JournalReaderSampleTest {

    @Test
    void printsEveryJournalMessageInOrder(@TempDir Path home) throws Exception {
        // An empty ember.conf is enough for configuration under this home to load.
        Files.write(home.resolve("ember.conf"), new byte[0]);
        final List<Object> messages = JournalToolsTest.orders(1);
        JournalToolsTest.write(EmberConfig.resolve(ConfigFactory.parseString("ember.home = \"" + home + "\", ember.work = \"" + home + "\"")), messages);
        try (ChildJvm sample = new ChildJvm(JournalReaderSample.class, "-Dember.home=" + home)) {
            assertEquals(0, sample.stop(false), sample::output);
            // Only lines starting with "{" are messages, and the sequence field is stripped from
            // each so the comparison ignores sequence numbers.
            assertEquals(messages.stream().map(Object::toString).collect(Collectors.toList()),
                Stream.of(sample.output().split("\n")).filter(line -> line.startsWith("{"))
                .map(line -> line.replaceFirst("\"sequence\":\\d+,", "")).collect(Collectors.toList()));
        }
    }
}
