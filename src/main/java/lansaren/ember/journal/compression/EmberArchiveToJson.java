/*
 * Unpacks a journal archive into a temporary directory, then writes its messages to a JSON file,
 * optionally keeping only order messages whose ids are listed on the command line. main checks the
 * arguments and picks a destination, then prepares a temporary home holding an ember.conf and
 * points the ember.home system property at it. It then decompresses the archive there and converts
 * it using a config whose journal.directory is overridden to the unpacked copy. The temporary
 * directory is deleted in a finally block, so it is removed whether the export succeeds or throws.
 */
package lansaren.ember.journal.compression;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueFactory;

import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.EmberJournalToJsonConverter;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.util.collections.CharSeqToIntMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class EmberArchiveToJson {
    public static void main(String[] args) throws Exception {
        // With no arguments the tool prints usage and exits with code -1; exit code -2 below means
        // the destination already exists.
        if (args.length == 0) {
            System.out.println("Exports data from the archive as JSON and (optionally) filters data to match specified orderId/correlationOrderId/externalOrderId");
            System.out.println("Usage:\npath_to_archive_file [json_file_name] [OrderId...]");
            System.exit(-1);
            return;
        }
        String archivePath = args[0];
        Path journalPath = Paths.get(archivePath);
        Path jsonDestinationFilePath;
        // A missing or blank second argument falls back to journal.json beside the archive, e.g.
        // /data/x/journal.archive gives /data/x/journal.json; pass a blank second argument to
        // filter ids while keeping that default.
        if (args.length >= 2 && args[1].length() > 0)
            jsonDestinationFilePath = Paths.get(args[1]);
        else
            jsonDestinationFilePath = journalPath.toAbsolutePath().getParent().resolve("journal.json");

        // Refuses to overwrite an existing JSON file rather than appending to or replacing it.
        if (jsonDestinationFilePath.toFile().exists()) {
            System.out.println("Destination JSON file already exist:\n" + jsonDestinationFilePath);
            System.exit(-2);
            return;
        }

        Path tempDirectory = Files.createTempDirectory("unpacked-journal-");
        try {
            Path tempUnpackedJournalPath = tempDirectory.resolve("journal");

            String existingHome = System.getProperty("ember.home", null);
            Path tempConfFile = tempDirectory.resolve("ember.conf");
            // The existing ember.conf is copied when ember.home is set; otherwise an empty file is
            // created so the temporary home still contains an ember.conf.
            if (existingHome != null)
                copyFile(Paths.get(existingHome, "ember.conf"), tempConfFile);
            else
                createEmptyConfFile(tempConfFile);

            // Set before EmberConfig.load() runs below, so any lookup of ember.home during loading
            // sees the temporary directory.
            System.setProperty("ember.home", tempDirectory.toString());

            Predicate<Object> filter;
            if (args.length > 2) {
                // Every argument from index 2 on is an id, e.g. "a.archive out.json 42 43" accepts
                // 42 and 43.
                List<String> acceptedIdsStr = Arrays.asList(args).subList(2, args.length);
                filter = makeFilter(acceptedIdsStr);
            } else
                filter = EmberJournalToJsonConverter.ACCEPT_ALL;

            System.out.println("Decompressing to:\n" + tempUnpackedJournalPath);
            EmberJournalDecompressor.decompress(tempUnpackedJournalPath, journalPath);
            // journal.directory is overridden so the converter reads the freshly unpacked copy,
            // not the journal named in the loaded config.
            Config config = EmberConfig.load().withValue("journal.directory", ConfigValueFactory.fromAnyRef(tempUnpackedJournalPath.toString()));
            EmberJournalToJsonConverter.journalToJson(jsonDestinationFilePath.toString(), config, filter);

            System.out.println("Result saved to:\n" + jsonDestinationFilePath);
        } finally {
            deleteRecursively(tempDirectory);
        }
    }

    private static void copyFile(Path src, Path dest) throws IOException {
        Files.copy(src, dest);
    }

    private static Predicate<Object> makeFilter(List<String> acceptedIdsStr) {
        // Each accepted id maps to 1, so a lookup result above zero means a match and the -1
        // default means no match.
        CharSeqToIntMap<CharSequence> acceptedStrings = new CharSeqToIntMap<>();
        for (String val : acceptedIdsStr) {
            acceptedStrings.put(val, 1);
        }

        return new Predicate<Object>() {
            private boolean matches(CharSequence val) {
                return acceptedStrings.get(val, -1) > 0;
            }

            @Override
            public boolean test(Object o) {
                // An OrderEvent passes if any of its three ids matches; an OrderRequest is checked
                // only by orderId; all other messages pass, so non-order data stays in the output.
                if (o instanceof OrderEvent) {
                    OrderEvent msg = (OrderEvent) o;
                    return matches(msg.getOrderId()) ||
                            matches(msg.getCorrelationOrderId()) ||
                            matches(msg.getExternalOrderId());
                } else if (o instanceof OrderRequest) {
                    OrderRequest msg = (OrderRequest) o;
                    return matches(msg.getOrderId());
                } else
                    return true;
            }
        };
    }

    private static void createEmptyConfFile(Path confFile) throws IOException {
        String confFileContent = "";
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(confFile.toFile()))) {
            writer.write(confFileContent);
        }
    }

    private static void deleteRecursively(Path tempDirectory) throws IOException {
        try (Stream<Path> paths = Files.walk(tempDirectory)) {
            // Files.walk lists a directory before its contents, so reverse order deletes children
            // before their parents.
            paths.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }
}
