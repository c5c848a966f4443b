/*
 * Command-line tool that checks a journal directory and, when verification finds problems, prints
 * a recovery plan, runs its steps once approved and then appends correction messages to the
 * journal. main loads the config, takes the application lock and then the compaction lock, and
 * calls run only while both are held. run checks that the directory exists, verifies it with the
 * verbose verifier, builds a plan, recovers, corrects and finally writes the report. Every status
 * line goes through Output, which echoes to the console and also buffers text for
 * recovery-report.txt in a timestamped sibling directory. Settings, built from the command-line
 * options, decides whether prompts are skipped and what the correction writes.
 */
package lansaren.ember.journal.recover;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.recovery.JournalRecoveryPlan;
import lansaren.anvil.journal.recovery.JournalRecoveryPlanner;
import lansaren.anvil.journal.verification.JournalVerificationReport;
import lansaren.anvil.journal.verification.JournalVerifier;
import lansaren.anvil.message.MutableSequenceFiller;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.HumanReadable;
import lansaren.anvil.util.io.IoUtil;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.journal.compaction.EmberCompactionApp;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.MutableKillSwitchRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class EmberJournalRecoveryApp {

    /**
     * The locks are nested, so the compaction lock is only taken while the application lock is
     * held, and they are released in reverse order when run returns or throws.
     */
    public static void main(String[] args) throws Exception {
        Settings settings = Settings.parse(args);

        Config config = EmberConfig.load();
        JournalDef definition = EmberAppHelper.createJournalDefinition(config);
        Path directory = definition.getDirectory();
        // Only a path is computed here; the directory is created later, either by recover after
        // approval or by Output.dump when the report is written.
        Path temp = tempDirectory(directory);
        Output output = new Output();

        // lock application
        try (LockFile appLock = new LockFile(EmberAppInfo.LOCK_FILE)) {
            // ensure that compaction is not running
            try (LockFile compactionLock = new LockFile(EmberCompactionApp.LOCK_FILE)) {
                run(settings, directory, temp, output);
            }
        }
    }

    /**
     * Prints exactly one summary line: NOT_EXISTS if the directory is absent, OK if the planner
     * returns no plan, otherwise BAD followed by recovery, correction and the report.
     */
    protected static void run(Settings settings, Path directory, Path temp, Output output) throws Exception {
        if (!Files.exists(directory)) {
            output.printf("Summary: NOT_EXISTS%n");
            return;
        }

        // Verify
        // Uses custom JournalVerifier implementation for verbose output
        JournalVerificationReport verificationReport = new VerboseJournalVerifier(directory, output).verify();

        // Plan
        JournalRecoveryPlan recoveryPlan = new JournalRecoveryPlanner(verificationReport, temp).plan();
        // The report sits inside the same temp directory the planner was given, so it ends up next
        // to whatever the recovery steps put there.
        Path recoveryReport = temp.resolve("recovery-report.txt");

        // Recover
        if (recoveryPlan == null) {
            output.printf("Summary: OK%n");
            return;
        }

        output.printf("Summary: BAD%n");

        // even if recovery is not successful , we should write report

        boolean recovered = recover(settings, recoveryPlan, temp, output);

        // Correction runs only when every recovery step succeeded; its boolean result is ignored,
        // so the report below is written whether correction fails or not.
        if (recovered)
            correct(settings, directory, output);

        // The report captures everything printed through output, including the verifier sections,
        // but not the prompts, which go straight to System.out.
        output.dump(recoveryReport);
    }

    /**
     * Builds a sibling of the journal directory: a directory named journal gets a sibling named
     * journal-recovery- followed by the current UTC time down to milliseconds, so separate runs
     * get different directories.
     */
    private static Path tempDirectory(Path directory) {
        ZoneId zone = ZoneId.of("UTC");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd-HH-mm-ss-SSS");
        String date = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).format(formatter);
        String name = directory.getFileName() + "-recovery-" + date;
        return directory.resolveSibling(name);
    }

    /**
     * Lists the plan, asks for approval unless --force was given, creates the temp directory and
     * then executes the steps in order. It returns true only if all of them finished.
     */
    private static boolean recover(Settings settings, JournalRecoveryPlan plan, Path tempDirectory, Output output) throws Exception {
        List<JournalRecoveryPlan.Step> steps = plan.getSteps();
        output.printf("%n");
        output.printf("Recovery: %s steps%n", steps.size());
        for (JournalRecoveryPlan.Step step : steps)
            output.printf("    %s%n", step);
        output.printf("%n");

        boolean approved = settings.force || askForRecovery();
        if (!approved) {
            output.printf("Recovery: DENIED%n");
            return false;
        }

        IoUtil.createDirectories(tempDirectory);

        String error = null;
        // stepNumber is 1-based and is incremented only after a step completes, so if the third
        // step throws, the error reads "Step #3: ..." and the remaining steps are skipped.
        int stepNumber = 1;
        try {
            for (JournalRecoveryPlan.Step step : steps) {
                step.execute();
                stepNumber += 1;
            }
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions become a FAILED line. A
            // throwable without a message shows up as "null".
            error = "Step #" + stepNumber + ": " + t.getMessage();
        }

        if (error != null) {
            output.printf("Recovery: FAILED - %s%n", error);
            return false;
        }

        output.printf("Recovery: OK%n");
        return true;
    }

    /**
     * Only "y" or "Y" approves; an empty line or any other answer denies the recovery.
     */
    private static boolean askForRecovery() {
        System.out.print("Do you approve the recovery plan [y/n]: ");

        Scanner scanner = new Scanner(System.in);
        return "y".equalsIgnoreCase(scanner.nextLine());
    }

    /**
     * A "no" answer returns 1_000_000_000 even if --add-sequence was given, because the option
     * value is used only in force mode. A typed increment of zero or less leads correct to print
     * "not changed".
     */
    private static long askForSequence() {
        System.out.print("Do you want to correct the sequence manually [y/n]: ");

        Scanner scanner = new Scanner(System.in);
        boolean yes = "y".equalsIgnoreCase(scanner.nextLine());
        if (yes) {
            System.out.print("Enter the increment (by how much you want to increment the sequence): ");
            return scanner.nextLong();
        }

        return 1_000_000_000;
    }

    /**
     * Opens a journal writer on the original directory and appends up to two messages in a fixed
     * order: first a sequence filler, then a kill-switch request. Any throwable is reported as
     * FAILED, and the method returns false.
     */
    private static boolean correct(Settings settings, Path directory, Output output) {
        output.printf("%n");
        output.printf("Correction:%n");


        // In force mode the delta comes from --add-sequence, or 1_000_000_000 when the option is
        // absent; otherwise the operator is asked.
        long sequence = settings.force ? settings.sequenceDelta : askForSequence();
        boolean haltTrading = settings.haltTrading;
        boolean cancelOrders = settings.cancelOrders;

        try (EmberBinaryJournalWriter writer = new EmberBinaryJournalWriter(new JournalWriter(directory))) {
            // correct sequence
            if (sequence > 0) {
                MutableSequenceFiller filler = new MutableSequenceFiller();
                filler.setDelta(sequence);
                writer.write(filler);
                output.printf("\tSequence: changed (+%s)%n", sequence);
            } else {
                output.printf("\tSequence: not changed%n");
            }

            // cancelOrders takes effect only inside the halt message, so without --halt-trading
            // both lines print false whatever --cancel-orders says.
            if (haltTrading) {
                // create kill-switch message ('Halt'). It halts trading after recovery
                MutableKillSwitchRequest kill = new MutableKillSwitchRequest();
                kill.setAction(KillSwitchAction.HALT);
                kill.setReason("Post recovery");
                kill.setTimestamp(System.currentTimeMillis());
                kill.setCancelOrders(cancelOrders);
                kill.setProjectionPath("");
                writer.write(kill);
                output.printf("\tHalt Trading: %s%n", true);
                output.printf("\tCancel Orders: %s%n", cancelOrders);
            } else {
                output.printf("\tHalt Trading: %s%n", false);
                output.printf("\tCancel Orders: %s%n", false);
            }

            output.printf("%nCorrection: OK%n");
            return true;
        } catch (Throwable t) {
            output.printf("%nCorrection: FAILED (%s)%n", t.getMessage());
            return false;
        }
    }

    // Helper classes for console output and inplace report generation

    private static class Settings {
        /**
         * Immutable values taken from the command line; sequenceDelta is read only when force is
         * set.
         */
        final long sequenceDelta;
        final boolean haltTrading;
        final boolean cancelOrders;
        final boolean force;

        public Settings(long sequenceDelta, boolean haltTrading, boolean cancelOrders, boolean force) {
            this.sequenceDelta = sequenceDelta;
            this.haltTrading = haltTrading;
            this.cancelOrders = cancelOrders;
            this.force = force;
        }

        /**
         * Options have long names only. add-sequence takes a value parsed as a Number and narrowed
         * with longValue, which drops any fraction; the three flags are true simply when present.
         */
        public static Settings parse(String[] args) throws Exception {
            Options options = new Options();
            options.addOption(Option.builder()
                .longOpt("add-sequence")
                .hasArg().type(Number.class)
                .desc("Add the specified value to sequence. Default is 1000000000")
                .build()
            );

            options.addOption(Option.builder()
                .longOpt("halt-trading")
                .desc("Halt trading")
                .build()
            );

            options.addOption(Option.builder()
                .longOpt("cancel-orders")
                .desc("Cancel orders (only if --halt-trading)")
                .build()
            );

            options.addOption(Option.builder()
                .longOpt("force")
                .desc("Answer 'yes' to all questions (quiet mode)")
                .build()
            );

            try {
                CommandLine cmd = new DefaultParser().parse(options, args);
                return new Settings(
                    cmd.hasOption("add-sequence") ? ((Number) cmd.getParsedOptionValue("add-sequence")).longValue() : 1_000_000_000L,
                    cmd.hasOption("halt-trading"),
                    cmd.hasOption("cancel-orders"),
                    cmd.hasOption("force")
                );
            } catch (ParseException e) {
                // On a parse error the usage text is printed 100 columns wide with an automatic
                // usage line, and the exception is rethrown so main stops before loading config or
                // taking locks.
                new HelpFormatter().printHelp(100, "journal-recover", null, options, null, true);
                throw e;
            }
        }
    }

    /**
     * Verifier callbacks that print each journal section as it is checked. The meta entry saved in
     * onMetaEnd is read by onPartitionEnd, so partition lines depend on the meta callback having
     * run first.
     */
    private static class VerboseJournalVerifier extends JournalVerifier {
        private final Output output;
        private JournalVerificationReport.MetaEntry metaEntry;

        public VerboseJournalVerifier(Path directory, Output output) {
            super(directory);
            this.output = output;
        }

        @Override
        public void onBegin() {
        }

        @Override
        public void onEnd() {
            output.printf("%n");
        }

        @Override
        public void onMetaBegin(Path file) {
        }

        @Override
        public void onMetaEnd(JournalVerificationReport.MetaEntry entry) {
            byte flags = entry.getFlags();
            int version = entry.getVersion();
            int segmentCount = entry.getSegmentCount();
            int segmentSize = entry.getSegmentSize();
            // The mask and shift work only for a power-of-two segment size; with 4096 the mask is
            // 4095, so a position of 5000 has segment offset 904.
            int segmentMask = segmentSize - 1;
            int segmentShift = Journal.segmentShift(segmentSize);
            long partitionSize = entry.getPartitionSize();
            int partitionShift = Journal.partitionShift(partitionSize);
            long creationTime = entry.getCreationTime();
            long consumerPosition = entry.getConsumerPosition();
            int dirtySegment = entry.getDirtySegment();
            int activeSegment = entry.getActiveSegment();

            output.printf("Meta:                   %s%n", entry.isOk() ? "OK" : "BAD - " + entry.getText());
            output.printf("    Flags:              %s%n", BitUtil.toBinaryString(flags));
            output.printf("    Version:            %s%n", version);
            output.printf("    SegmentCount:       %s%n", segmentCount);
            output.printf("    SegmentSize:        %s (%s)%n", segmentSize, HumanReadable.memory(segmentSize));
            output.printf("    PartitionSize:      %s (%s)%n", partitionSize, HumanReadable.memory(partitionSize));
            output.printf("    CreationTime:       %s (%s)%n", creationTime, HumanReadable.time(creationTime));
            output.printf("    DirtySegment:       %s%n", dirtySegment);
            output.printf("    ActiveSegment:      %s%n", activeSegment);
            output.printf("    ConsumerPosition:   %s (partition: %s, segment: %s, segmentOffset: %s)%n",
                consumerPosition,
                Journal.partition(consumerPosition, partitionShift),
                Journal.segment(consumerPosition, segmentShift),
                Journal.segmentOffset(consumerPosition, segmentMask)
            );

            output.printf("    SegmentTails:      %n");

            long[] tails = entry.getSegmentTails();
            for (int i = 0; i < tails.length; i++) {
                long tail = tails[i];

                int segment = Journal.segment(tail);
                // The offset is clamped so that a tail past the end of a segment prints as at most
                // segmentSize.
                int segmentOffset = Math.min(Journal.segmentOffset(tail), segmentSize);
                long position = Journal.position(tail, segmentShift, segmentSize);
                int partition = Journal.partition(position, partitionShift);

                output.printf("              #%s:       %s (position: %s, partition: %s, segment: %s, segmentOffset: %s)%n",
                    i, tail,
                    position,
                    partition,
                    segment,
                    segmentOffset
                );
            }

            this.metaEntry = entry;
        }

        @Override
        public void onPartitions(List<Path> files) {
            output.printf("%n");
            output.printf("Partitions: %s%n", files.size());
        }

        @Override
        public void onPartitionBegin(Path file) {
            // Prints the file name right-aligned in 16 columns with no newline; onPartitionEnd
            // finishes the same line.
            output.printf("%16s:", file.getFileName());
        }

        @Override
        public void onPartitionEnd(JournalVerificationReport.PartitionEntry entry) {
            int partition = entry.getPartition();
            long partitionOffset = entry.getFileOffset();
            long partitionSize = metaEntry.getPartitionSize();
            // Rebuilds the global position from the partition number and its file offset; with a
            // 1073741824-byte partition size, partition 2 and offset 100 give 2147483748, which is
            // then split into segment and offset.
            long position = partitionSize * partition + partitionOffset;
            int segmentSize = metaEntry.getSegmentSize();
            int segmentMask = segmentSize - 1;
            int segmentShift = Journal.segmentShift(segmentSize);
            int segment = Journal.segment(position, segmentShift);
            int segmentOffset = Journal.segmentOffset(position, segmentMask);

            output.printf(" %9s %12s (position: %s, segment: %s, segmentOffset: %s)%s%n",
                HumanReadable.memory(entry.getFileSize()),
                entry.getStatus(),
                position,
                segment,
                segmentOffset,
                entry.getText() == null ? "" : ". Text: " + entry.getText()
            );
        }

        @Override
        public void onSnapshots(List<Path> files) {
            output.printf("%n");
            output.printf("Snapshots: %s%n", files.size());
        }

        @Override
        public void onSnapshotBegin(Path file) {
            // Same 16-column prefix as partitions; onSnapshotEnd completes the line with size and
            // status.
            output.printf("%16s:", file.getFileName());
        }

        @Override
        public void onSnapshotEnd(JournalVerificationReport.SnapshotEntry entry) {
            output.printf(" %9s %12s %s%n",
                HumanReadable.memory(entry.getFileSize()),
                entry.isOk() ? "OK" : "BAD",
                entry.isOk() ? "" : "Text: " + entry.getText()
            );
        }

        @Override
        public void onFences(List<Path> files) {
            output.printf("%n");
            output.printf("Fences: %s%n", files.size());
        }

        @Override
        public void onFenceBegin(Path file) {
            // Fence names are left-aligned in 32 columns, with the colon counted inside the
            // padding.
            output.printf("    %-32s", file.getFileName() + ":");
        }

        @Override
        public void onFenceEnd(JournalVerificationReport.FenceEntry entry) {
            output.printf(" %3s (partition: %s)%s%n",
                entry.isOk() ? "OK" : "BAD",
                entry.getPartition(),
                entry.isOk() ? "" : "Text: " + entry.getText()
            );
        }

        @Override
        public void onJunk(List<Path> files) {
            // The Junk section, including its blank line, is left out entirely when no junk files
            // were found.
            if (!files.isEmpty()) {
                output.printf("%n");
                output.printf("Junk: %s%n", files.size());
                for (Path file : files)
                    output.printf("    %s%n", file.getFileName());
            }
        }
    }

    private static final class Output {
        /**
         * Bytes accumulate here for the whole run and are written out only once, by dump.
         */
        private final ByteArrayOutputStream temp = new ByteArrayOutputStream();
        private final PrintStream memory = new PrintStream(temp, false);
        private final PrintStream console = System.out;

        /**
         * Both streams get the same format and arguments, so the console output and the report
         * text match.
         */
        public void printf(String format, Object...args) {
            console.printf(format, args);
            memory.printf(format, args);
        }

        public void dump(Path file) throws Exception {
            IoUtil.createParentDirectories(file);

            // CREATE_NEW makes the open fail if the report already exists rather than overwrite
            // it. The loop repeats because a single channel write may not consume the whole
            // buffer.
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                byte[] array = temp.toByteArray();
                ByteBuffer buffer = ByteBuffer.wrap(array);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        }
    }

}
