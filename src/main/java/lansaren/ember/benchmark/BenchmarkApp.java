/*
 * Command-line tool that measures every clock from `Clocks.all()` and prints one table row per
 * clock. For each clock, the row shows the OS, the architecture, availability, the declared
 * resolution, the smallest observed tick and the best average call time.
 */
package lansaren.ember.benchmark;

import lansaren.clock.Clock;
import lansaren.clock.Clocks;

public final class BenchmarkApp {
    public static void main(String[] args) {
        // Exactly one argument is required, but its value is never read. With one argument, the
        // clock benchmark always runs.
        if (args.length != 1) {
            printHelp();
            System.exit(-1);
            return;
        }

        benchmarkClock();
    }

    private static void printHelp() {
        System.out.printf("Benchmark application%n");

        System.out.printf("\t%-30s%s%n", "Target", "Supported: clock");
    }

    private static void benchmarkClock() {
        System.out.println("+----------------------------------------------------------------------------------------------------------------------------------+");
        System.out.println("|            OS            |   Arch   |          Clock           | Available | Th. Resolution | Pr. Resolution | Average time (ns) |");
        System.out.println("+----------------------------------------------------------------------------------------------------------------------------------+");

        for (Clock clock : Clocks.all()) {
            System.out.printf("| %-25s| %-9s| %-25s|     %-5s | %14d | %14d | %17.3f |%n",
                    System.getProperty("os.name"),
                    System.getProperty("os.arch"),
                    clock,
                    clock.available() ? "Y" : "N",
                    clock.resolution(),
                    benchmarkClockResolution(clock),
                    benchmarkClockTime(clock)
            );
        }

        System.out.println("+----------------------------------------------------------------------------------------------------------------------------------+");
    }

    /**
     * Returns the smallest non-zero step between consecutive readings over 1,000,000 calls. For
     * example, readings 100, 100, 150, 175 give 25. If the clock never changes, the result stays
     * `Long.MAX_VALUE`.
     */
    private static long benchmarkClockResolution(Clock clock) {
        long resolution = Long.MAX_VALUE;

        long last = clock.time();

        for (int i = 0; i < 1_000_000; i++) {
            long now = clock.time();

            if (now != last) {
                resolution = Math.min(resolution, now - last);
                last = now;
            }
        }

        return resolution;
    }

    /**
     * Runs 15 rounds of 1,000,000 calls and keeps the fastest round. A round that takes 25,000,000
     * ns averages 25.0 ns per call.
     */
    private static double benchmarkClockTime(Clock clock) {
        double time = Long.MAX_VALUE;
        long garbage = 0;
        for (int iteration = 1; iteration <= 15; iteration++) {
            long start = System.nanoTime();

            for (int i = 0; i < 1_000_000; i++) {
                // Summing the readings into `garbage`, which is checked below, keeps the calls
                // from being optimised away.
                garbage += clock.time();
            }

            long end = System.nanoTime();

            double average = (end - start) / 1_000_000.0;

            time = Math.min(time, average);
        }

        if (garbage == 66) { // make sure that calculation cannot be removed
            System.out.print("");
        }

        return time;
    }
}
