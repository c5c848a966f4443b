package lansaren.ember.app;

import lansaren.ember.console.EmberConsoleApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A server in its own JVM (SIM connector, fixed BTCUSD price, bus on Aeron IPC) and the bus clients started against its home. */
public final class ServerJvm implements AutoCloseable {

    private final Path home;
    private ChildJvm server;

    public ServerJvm(Path home, String conf) throws IOException {
        this.home = home;
        Files.write(home.resolve("ember.conf"), ("connectors.SIM = ${template.connector.sim}\n" +
            "pricing { factory = lansaren.ember.app.price.FakePricingServiceFactory, settings.fixedPrices.BTCUSD = \"50000\" }\n" + conf)
            .getBytes(StandardCharsets.UTF_8));
    }

    public ServerJvm start() throws Exception {
        server = new ChildJvm(EmberApp.class, "-Dember.home=" + home);
        server.until(".*Node status: LEADER.*");
        return this;
    }

    /** @param args the main class's arguments */
    public ChildJvm client(Class<?> main, String... args) throws IOException {
        final String[] jvmArgs = new String[args.length + 2];
        jvmArgs[0] = "-Dember.home=" + home;
        jvmArgs[1] = "--";
        System.arraycopy(args, 0, jvmArgs, 2, args.length);
        return new ChildJvm(main, jvmArgs);
    }

    /** Runs the console to the end of the given command lines; it must exit with 0. */
    public String console(String... commands) throws Exception {
        try (ChildJvm console = client(EmberConsoleApp.class)) {
            console.input(String.join("\n", commands) + "\n");
            assertEquals(0, console.stop(false), console::output);
            return console.output();
        }
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            try {
                server.stop(true);
            } finally {
                server.close();
            }
        }
    }
}
