// Stand-in for the util library: text file helpers.
package lansaren.util.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public final class IOUtil {

    private IOUtil() {
    }

    public static String readTextFile(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** @param skipEmpty drop blank lines; the lines are trimmed */
    public static String[] readLinesFromTextFile(final File file, final boolean skipEmpty) throws IOException {
        final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
            .map(String::trim).filter(line -> !skipEmpty || !line.isEmpty()).collect(Collectors.toList());
        return lines.toArray(new String[0]);
    }

    public static String readFromReader(final Reader reader) throws IOException, InterruptedException {
        final StringBuilder text = new StringBuilder();
        final char[] chunk = new char[4096];
        for (int n; (n = reader.read(chunk)) >= 0; ) {
            if (Thread.interrupted())
                throw new InterruptedException();
            text.append(chunk, 0, n);
        }
        return text.toString();
    }
}
