/*
 * Command-line monitor that reads a latency report file about once a second and redraws its
 * contents on the console. Each cycle reads one snapshot through `LatencyReportReader` into a
 * reused `LatencyReport`, then formats and prints it. The loop ends when the shutdown signal
 * fires.
 */
package lansaren.ember.latency;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.SystemUtil;

import java.util.concurrent.TimeUnit;

public class LatencyStatApp {

    private static final int REFRESH_S = 1;

    public static void main(String[] args) {
        // Exactly one argument, the report file path, is accepted; anything else prints usage and
        // exits with status 1.
        if (args.length != 1) {
            printHelp();
            System.exit(1);
        }

        String file = args[0];
        run(file);
    }

    static protected void run(String file) {
        ShutdownSignal signal = new ShutdownSignal();
        final LatencyReport latencyReport = new LatencyReport();
        // The reader keeps the file mapped for the whole loop and unmaps it when the loop ends.
        try (LatencyReportReader reader = new LatencyReportReader(file)) {
            AsciiStringBuilder builder = new AsciiStringBuilder(2048);
            long lastReportNumber = -1;

            do {
                // A read that cannot get a consistent snapshot within its timeout throws, which
                // ends the loop and the app.
                reader.read(latencyReport);

                if (latencyReport.getReportNumber() == lastReportNumber) {
                }

                printPercentile(latencyReport, builder);
                lastReportNumber = latencyReport.getReportNumber();
            } while (!signal.await(REFRESH_S, TimeUnit.SECONDS));
        }
    }

    private static void printHelp() {
        System.out.println("Latency Stat Usage:");
        System.out.println("\t1. File - path to file");
    }

    private static void printPercentile(LatencyReport latencyReport, AsciiStringBuilder builder) {
        // The 2048-byte builder is reused for each refresh, so it is cleared before the new text
        // is built.
        builder.clear();

        builder.append(String.format ( "Report Number:%8d%n", latencyReport.getReportNumber() ));
        builder.append(String.format ( "Record Count:%9d%n", latencyReport.getRecordCount() ));
        // The interval is shown in whole milliseconds: for example, 1,500,000,000 ns displays as
        // 1500.
        builder.append(String.format ( "Time (ms):%12d%n", TimeUnit.NANOSECONDS.toMillis(latencyReport.getIntervalNs()) ));
        builder.append(String.format ( "%n" ));
        builder.append(String.format ( "Percentile (%%)    Value (ns)%n" ));
        builder.append(String.format ( "     0.00  %15d%n", latencyReport.getP0() ));
        builder.append(String.format ( "    50.00  %15d%n", latencyReport.getP50() ));
        builder.append(String.format ( "    90.00  %15d%n", latencyReport.getP90() ));
        builder.append(String.format ( "    99.00  %15d%n", latencyReport.getP99() ));
        builder.append(String.format ( "    99.90  %15d%n", latencyReport.getP99d9() ));
        builder.append(String.format ( "    99.99  %15d%n", latencyReport.getP99d99() ));
        builder.append(String.format ( "   100.00  %15d%n", latencyReport.getP100() ));
        builder.append(String.format ( "%n" ));

        // The screen is cleared just before printing, so each refresh replaces the previous table.
        SystemUtil.clearScreen();
        System.out.println(builder.toString());
    }
}
