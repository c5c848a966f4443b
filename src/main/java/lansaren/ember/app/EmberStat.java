/*
 * Console tool that redraws the engine's counters once a second until its shutdown signal fires.
 * Arguments choose the counters file (default counters.data under the work directory) and zero or
 * more wildcard name filters. Filters are given inline or loaded one per line from a file named
 * after an "@" prefix. Without filters every counter is shown.
 */
package lansaren.ember.app;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.SystemUtil;
import lansaren.anvil.util.counter.CounterReader;
import lansaren.util.io.IOUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class EmberStat {
    // millis.
    private static final int REFRESH_MS = 1000;

    private Path countersFile;
    private Predicate<String> matchersPredicate;

    public static final String DEFAULT_COUNTERS_FILE = "counters.data";

    private EmberStat(final String[] args) throws Exception {
        final List<String> matchers = new ArrayList<>();

        // Options may repeat: -filter values accumulate, while a later -file replaces an earlier
        // one. Any other token is rejected.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-file":
                    i++;

                    // The index was advanced past the flag, so reaching args.length means the flag
                    // had no value.
                    if (i == args.length) {
                        throw new InvalidCommandLineException("Counter file is missing");
                    }

                    this.countersFile = Paths.get(args[i]);
                    break;
                case "-filter":
                    i++;

                    if (i == args.length) {
                        throw new InvalidCommandLineException("Filter is missing");
                    }

                    // "-filter @rules.txt" reads patterns from rules.txt; a missing file is a
                    // command-line error rather than being ignored.
                    if (args[i].startsWith("@")) {
                        final File matchersFile = new File(args[i].substring(1));

                        if (matchersFile.exists()) {
                            matchers.addAll(Arrays.asList(IOUtil.readLinesFromTextFile(matchersFile, true)));
                        } else {
                            throw new InvalidCommandLineException("Filters file does not exist: " + matchersFile.getAbsolutePath());
                        }
                    } else {
                        matchers.add(args[i]);
                    }

                    break;
                default:
                    throw new InvalidCommandLineException("Unsupported argument: " + args[i]);
            }
        }

        if (this.countersFile == null) {
            this.countersFile = Paths.get(EmberAppInfo.WORK_DIR, DEFAULT_COUNTERS_FILE);
        }

        // A null predicate signals "no filtering"; run() checks for null and then shows every
        // counter.
        this.matchersPredicate = matchers.isEmpty() ? null : new WildcardPredicate(matchers.toArray(new String[0]));
    }

    private void run() {
        try (final CounterReader counters = new CounterReader(countersFile)) {
            final ShutdownSignal signal = new ShutdownSignal();
            final AsciiStringBuilder builder = new AsciiStringBuilder(512);

            // Each frame is built fully in the buffer before clearing the screen, so the display
            // is replaced in a single print.
            do {
                builder.clear();
                builder.append(String.format("%1$tH:%1$tM:%1$tS - Ember Stat%n", new Date()));
                builder.append("=========================\n");

                counters.forEach((type, name) -> {
                    if (this.matchersPredicate == null || this.matchersPredicate.test(name)) {
                        final long value = counters.getCounterValue(type);
                        // The counter id is padded to 3 characters and the value to 20 with
                        // grouping separators, for example "  7:            1,234,567 -
                        // Ember.Heartbeat".
                        builder.append(String.format("%3d: %,20d - %s%n", type, value, name));
                    }
                });

                builder.append("--");

                SystemUtil.clearScreen();
                System.out.print(builder.toString());
            } while (!signal.await(REFRESH_MS, TimeUnit.MILLISECONDS));
        }
    }

    public static void main(final String[] args) throws Exception {
        new EmberStat(args).run();
    }
}
