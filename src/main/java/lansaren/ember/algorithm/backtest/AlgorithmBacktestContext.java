/*
 * Holds the settings for one backtest case: its names, the algorithm factory, the TimeBase URL,
 * the case folder and the file paths derived from it. Calendar key, subscription, simulator flag,
 * output transformer and comparator are read from the TestParameters on every call rather than
 * copied. Any change to that object after construction is therefore visible.
 */
package lansaren.ember.algorithm.backtest;

import lansaren.ember.service.algorithm.AlgorithmFactory;

import java.io.File;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class AlgorithmBacktestContext {
    /**
     * Each name begins with a slash because it is appended directly to the folder path string.
     */
    public static final String INPUT_JOURNAL_JSON = "/input.journal.json";
    public static final String OUTPUT_EXPECTED_TXT = "/output.expected.txt";
    public static final String OUTPUT_ACTUAL_TXT = "/output.actual.txt";

    private final String simulationName;
    private final int algorithmId;
    private final String algorithmName;
    private final AlgorithmFactory algorithmFactory;
    private final String timebaseUrl;
    private final File directory;
    private final String journalFile;
    private final String etalonFile;
    private final String outputFile;

    private final TestParameters testParameters;

    public AlgorithmBacktestContext(String simulationName, int algorithmId, String algorithmName,
            AlgorithmFactory algorithmFactory, String timebaseUrl, File directory, TestParameters testParameters) {
        this.simulationName = simulationName;
        this.directory = directory;
        this.algorithmId = algorithmId;
        this.algorithmName = algorithmName;
        this.algorithmFactory = algorithmFactory;
        this.timebaseUrl = timebaseUrl;
        this.testParameters = testParameters;
        // For a folder "tests/algo/case1", this gives "tests/algo/case1/input.journal.json"; the
        // expected and actual output paths are built the same way.
        this.journalFile = directory + INPUT_JOURNAL_JSON;
        this.etalonFile = directory + OUTPUT_EXPECTED_TXT;
        this.outputFile = directory + OUTPUT_ACTUAL_TXT;
    }

    public String getSimulationName() {
        return simulationName;
    }

    public int getAlgorithmId() {
        return algorithmId;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public AlgorithmFactory getAlgorithmFactory() {
        return algorithmFactory;
    }

    public String getTimebaseUrl() {
        return timebaseUrl;
    }

    public String getCalendarStreamKey() {
        return testParameters.calendarStreamKey;
    }

    public String getSubscription() {
        return testParameters.marketDataSubscription;
    }

    public File getDirectory() {
        return directory;
    }

    public String getJournalFile() {
        return journalFile;
    }

    public String getEtalonFile() {
        return etalonFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public boolean isUseSimulator() {
        return testParameters.useSimulator;
    }

    /**
     * A folder counts as a test case exactly when its input journal exists; otherwise the app
     * treats it as a suite.
     */
    static boolean isTestCase(File dir) {
        return new File(dir, INPUT_JOURNAL_JSON).exists();
    }

    public Function<String, String> getOutputTransformer() {
        return testParameters.outputTransformer;
    }

    public BiPredicate<String, String> getOutputComparator() {
        return testParameters.outputComparator;
    }
}
