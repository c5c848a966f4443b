/*
 * Runs the stunnel config generator in a child JVM with a home whose config lists two FIX clients
 * on ports 9001 and 9002. The output must be the template followed by one section per client,
 * replacing what was in the file before. A missing template must exit with 1 and leave no output
 * file.
 */
package lansaren.ember.tools;

import lansaren.ember.app.ChildJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class STunnelConfigGeneratorTest {

    @TempDir
    Path home;

    private int generate(Path template, Path output) throws Exception {
        // The same two-client database is written before every run, so each test sees identical
        // client settings.
        Files.write(home.resolve("ember.conf"), ("gateways.clientdb {\n" +
            "  factory = lansaren.ember.service.gateway.clientdb.simple.SimpleGatewayClientDatabaseFactory\n" +
            "  settings.FIX = [ { senderCompId = TCLIENT1, port = 9001 }, { senderCompId = TCLIENT2, port = 9002 } ]\n" +
            "}\n").getBytes());
        // The arguments after "--" are the template and output paths; the child's exit code is
        // returned.
        try (ChildJvm tool = new ChildJvm(STunnelConfigGenerator.class, "-Dember.home=" + home, "--", template.toString(), output.toString())) {
            return tool.stop(false);
        }
    }

    @Test
    void writesTheTemplateThenOneSectionPerClient() throws Exception {
        final Path template = Files.write(home.resolve("template.conf"), "foreground = yes\n".getBytes());
        // The file starts with stale text, so the assertion below shows the generator overwrites
        // it rather than appending.
        final Path output = Files.write(home.resolve("stunnel.conf"), "stale text\n".getBytes());
        assertEquals(0, generate(template, output));
        assertEquals("foreground = yes\n\n" +
            "\n[TCLIENT1]\naccept = 19001\nconnect = 127.0.0.1:9001\n" +
            "\n[TCLIENT2]\naccept = 19002\nconnect = 127.0.0.1:9002\n", new String(Files.readAllBytes(output)));
    }

    @Test
    void aMissingTemplateWritesNothing() throws Exception {
        final Path output = home.resolve("stunnel.conf");
        assertEquals(1, generate(home.resolve("missing.conf"), output));
        // With no template, no output file may be created at all.
        assertFalse(Files.exists(output));
    }
}
