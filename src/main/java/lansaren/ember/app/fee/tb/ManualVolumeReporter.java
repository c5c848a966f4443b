/*
 * Command-line tool that loads daily volume records from a CSV file into the trading-volume stream
 * of a timebase. main checks the two arguments, the timebase URL and then the file path. It parses
 * the whole file into memory before opening the database, so a parse error ends the run before
 * anything is written. report then resolves the default stream and sends every record through one
 * loader.
 */
package lansaren.ember.app.fee.tb;

import lansaren.data.stream.MessageChannel;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.util.csvx.CSVXReader;
import lansaren.util.time.GMT;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManualVolumeReporter {
    private static final Log    LOGGER = LogFactory.getLog(ManualVolumeReporter.class);

    public static void main(String[] args) throws Exception {
        final String dburl = args.length > 0 ? args[0] : null;
        if (dburl == null) throw new IllegalArgumentException("Missing timebase URL argument (e.g. dxtick://localhost:8011)");
        final String fileName = args.length > 1 ? args[1] : null;
        if (fileName == null) throw new IllegalArgumentException("Missing input file argument");
        if (!new File(fileName).exists()) throw new IllegalArgumentException("Input file doesn't exist");

        List<DailyTradingVolumeMessage> messages = readFromFile(new File(fileName));


        try (DXTickDB timebase = TickDBFactory.openFromUrl(dburl, false)) {
            report(timebase, messages);
        }
    }

    private static void report(DXTickDB timebase, List<DailyTradingVolumeMessage> messages) {
        final DXTickStream stream = TradeVolumeTrackingUtils.getOrCreateStream(timebase, null);
        // The loader is opened in TRUNCATE write mode, not in an append mode.
        final LoadingOptions options = new LoadingOptions(LoadingOptions.WriteMode.TRUNCATE);

        try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader(options)) {
            report(loader, messages);
        }
    }

    private static void report(TickLoader<InstrumentMessageInfo> loader, List<DailyTradingVolumeMessage> messages) {
        // Records are sent through the loader's MessageChannel view, in file order.
        messages.forEach(((MessageChannel) loader)::send);

        LOGGER.info("Stored %s volume reports").with(messages.size());
    }

    private static List<DailyTradingVolumeMessage> readFromFile(File volumesFile) throws Exception {
        final List<DailyTradingVolumeMessage>    result = new ArrayList<> ();

        try (CSVXReader csv = new CSVXReader(volumesFile, ',')) {
            try {
                // The first line is consumed as headers. The remaining columns are read by
                // position, not by header name: timestamp, then symbol, then volume.
                csv.readHeaders();

                while (csv.nextLine()) {
                    // skip blank lines
                    if (csv.getLine().trim().isEmpty())
                        continue;

                    int         cellIndex = 0;

                    DailyTradingVolumeMessage   message = new DailyTradingVolumeMessage();

                    // The record is added before its cells are parsed. A parse failure is rethrown
                    // below, so a partly filled record is never returned.
                    result.add(message);

                    // The timestamp text is parsed as a GMT date-time and stored as epoch
                    // milliseconds.
                    message.setTimeStampMs(
                        GMT.parseDateTime(csv.getString(cellIndex++).trim()).getTime()
                    );
                    // The volume-tracking provider later encodes this symbol as the exchange id
                    // that the volume belongs to.
                    message.setSymbol(csv.getString(cellIndex++).trim());
                    message.setVolume(csv.getDouble(cellIndex++));
                }
            } catch (Exception x) {
                // Logs the file and the current CSV line number before rethrowing, so the failing
                // row can be found.
                LOGGER.error("Error reading file %s[%s] %s").with(volumesFile).with(csv.getLineNumber()).with(x.getMessage());
                throw x;
            }
        }

        return (result);
    }

}
