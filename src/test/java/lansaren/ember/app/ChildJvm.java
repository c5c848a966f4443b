package lansaren.ember.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A program's main in its own JVM, started as a user starts it; its output is read line by line. */
public final class ChildJvm implements AutoCloseable {

    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    /** @param jvmArgs JVM options, then the main class's arguments after "--" */
    public ChildJvm(Class<?> main, String... jvmArgs) throws IOException {
        final List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.misc=ALL-UNNAMED",
            "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED"));
        final int split = Arrays.asList(jvmArgs).indexOf("--");
        final int end = split < 0 ? jvmArgs.length : split;
        command.addAll(Arrays.asList(jvmArgs).subList(0, end));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        if (split >= 0)
            command.addAll(Arrays.asList(jvmArgs).subList(split + 1, jvmArgs.length));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append('\n');
                    lines.add(line);
                }
            } catch (IOException ignore) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** @return the lines read since the last call, up to the first that matches; fails after 30 s */
    public String until(String regex) throws InterruptedException {
        final StringBuilder text = new StringBuilder();
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        for (String line; (line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            text.append(line).append('\n');
            if (line.matches(regex))
                return text.toString();
        }
        throw new AssertionError("No line matches " + regex + " in:\n" + output);
    }

    /** Writes the text to the program's standard input and closes it. */
    public void input(String text) throws IOException {
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends SIGTERM (or waits for the end) and returns the exit code. */
    public int stop(boolean terminate) throws InterruptedException {
        if (terminate)
            process.toHandle().destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS))
            throw new AssertionError("Still running:\n" + output);
        reader.join(5000);
        return process.exitValue();
    }

    public long pid() {
        return process.pid();
    }

    /** Everything printed so far. */
    public String output() {
        return output.toString();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
