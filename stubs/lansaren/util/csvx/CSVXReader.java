// Stand-in for the util library: CSV reader: header row, then one line at a time; cells may be double-quoted.
package lansaren.util.csvx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CSVXReader implements AutoCloseable {

    private final BufferedReader reader;
    private final char separator;
    private final List<String> cells = new ArrayList<>();
    private String line;
    private int lineNumber;

    public CSVXReader(final File file, final char separator) throws IOException {
        this.reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        this.separator = separator;
    }

    public String[] readHeaders() throws IOException {
        return nextLine() ? cells.toArray(new String[0]) : new String[0];
    }

    public boolean nextLine() throws IOException {
        line = reader.readLine();
        if (line == null)
            return false;

        lineNumber++;
        split();
        return true;
    }

    public String getLine() {
        return line;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getString(final int index) {
        return cells.get(index);
    }

    public double getDouble(final int index) {
        return Double.parseDouble(cells.get(index).trim());
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private void split() {
        cells.clear();
        final StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
                    cell.append(line.charAt(++i));
                else
                    quoted = !quoted;
            } else if (c == separator && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
    }
}
