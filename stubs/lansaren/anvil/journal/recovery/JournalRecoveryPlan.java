// Stand-in for the anvil journal library: the ordered steps that bring a damaged journal folder back to its last sound record.
package lansaren.anvil.journal.recovery;

import lansaren.anvil.journal.JournalMeta;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class JournalRecoveryPlan {
    private final List<Step> steps;

    JournalRecoveryPlan(List<Step> steps) {
        this.steps = steps;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public interface Step {
        void execute() throws Exception;
    }

    static Step copy(Path file, Path target) {
        return step("Copy " + file + " to " + target, () -> {
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
        });
    }

    static Step move(Path file, Path target) {
        return step("Move " + file + " to " + target, () -> {
            Files.createDirectories(target.getParent());
            Files.move(file, target);
        });
    }

    static Step truncate(Path file, long size) {
        return step("Truncate " + file + " to " + size + " bytes", () -> {
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                channel.truncate(size);
            }
        });
    }

    static Step endPosition(Path directory, long position) {
        return step("Set the end position of " + directory + " to " + position, () -> {
            try (JournalMeta meta = JournalMeta.open(directory, true)) {
                meta.commit(position);
                meta.dirty(false);
                meta.force();
            }
        });
    }

    private static Step step(String text, Step action) {
        return new Step() {
            @Override
            public void execute() throws Exception {
                action.execute();
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
