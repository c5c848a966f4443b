/*
 * Console monitor that opens the counters file in the shared Ember work directory. Once a second,
 * until a shutdown signal arrives, it clears the screen and prints a timestamped table of every
 * counter's id, value and label.
 */
package lansaren.ember.app;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.SystemUtil;
import lansaren.anvil.util.counter.CounterReader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SimpleEmberStat {

    private static final int REFRESH_MS = 1000;

    public static void main(String[] args) {
        final Path countersPath = Paths.get(EmberAppInfo.WORK_DIR, "counters.data");
        try (CounterReader reader = new CounterReader(countersPath)) {

            final ShutdownSignal signal = new ShutdownSignal();
            final AsciiStringBuilder builder = new AsciiStringBuilder(512);

            // The buffer is reused: clear resets it before each redraw, and the loop repeats while
            // await returns false after waiting up to REFRESH_MS.
            do {
                builder.clear();

                builder.append(String.format("%1$tH:%1$tM:%1$tS - Ember Stat%n", new Date()));
                builder.append("=========================\n");

                reader.forEach((counterId, label) ->
                    builder.append(String.format("%3d: %,20d - %s%n", counterId, reader.getCounterValue(counterId), label)));

                builder.append("--");

                SystemUtil.clearScreen();
                System.out.print(builder.toString());

            } while (!signal.await(REFRESH_MS, TimeUnit.MILLISECONDS));

        }
    }
}
