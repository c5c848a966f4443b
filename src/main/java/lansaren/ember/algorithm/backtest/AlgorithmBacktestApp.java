/*
 * Command-line runner that walks a test directory tree. Each top-level folder is an algorithm, and
 * each nested folder is either a test case (it holds an input journal) or a suite that is searched
 * recursively. An optional before.js in any folder runs in a JavaScript engine against a copy of
 * the inherited TestParameters, and the result flows down to nested folders. after.js runs in a
 * finally block. Each test case builds an AlgorithmBacktestContext and runs an AlgorithmBacktest,
 * and any mismatch or error propagates out and ends the whole run after the enclosing after.js
 * scripts have run.
 */
package lansaren.ember.algorithm.backtest;

import com.typesafe.config.Config;

import lansaren.ember.app.EmberConfig;
import lansaren.ember.service.algorithm.AlgorithmFactory;
import lansaren.ember.util.ConfigUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class AlgorithmBacktestApp {
    private static final String BEFORE_JS = "before.js";
    private static final String AFTER_JS = "after.js";
    /**
     * getEngineByName returns null when no engine of this name is installed. eval is reached only
     * when a script file actually exists.
     */
    private static final String DEFAULT_JAVASCRIPT_ENGINE = "nashorn";
    private final boolean verbose;
    private final ScriptEngine engine;
    private final Config config;

    private AlgorithmBacktestApp(Config config, boolean verbose) {
        this.engine = new ScriptEngineManager().getEngineByName(DEFAULT_JAVASCRIPT_ENGINE);
        this.config = config;
        this.verbose = verbose;
    }

    public static void main(String[] args) {
        AppArgs cmdArgs = createCmdArgs(args);
        Config config = EmberConfig.load();

        File testDir = new File(cmdArgs.getTestDir());
        // A missing or non-directory test path is rejected before any algorithm runs.
        if (testDir.exists() && testDir.isDirectory()) {

            TestParameters parameters = new TestParameters();
            parameters.useSimulator = cmdArgs.isUseSimulator();
            // The market-data query is built once from config and shared as the starting
            // parameters for every algorithm.
            parameters.marketDataSubscription = getPricingServiceMarketDataSubscription(config);

            AlgorithmBacktestApp app = new AlgorithmBacktestApp(config, cmdArgs.verbose);
            // With -algo, only the folder of that name under the test directory is run; otherwise
            // every subfolder is.
            if (cmdArgs.getAlgorithm() != null) {
                app.testSingleAlgorithm(cmdArgs.getAlgorithm(), new File(testDir, cmdArgs.getAlgorithm()), parameters);
            } else {
                app.testAllAlgorithms(testDir, parameters);
            }
        } else {
            throw new IllegalArgumentException("Specified test directory does not exist");
        }
    }

    private void testAllAlgorithms(File testDir, TestParameters parameters) {
        assert testDir.exists() && testDir.isDirectory();

        // Only subfolders are visited; plain files at this level are ignored.
        for (File dirWithAlgorithmTests : testDir.listFiles(File::isDirectory)) {
            String algoName = dirWithAlgorithmTests.getName();
            if (verbose) {
                System.out.println("Running all tests for algorithm \"" + algoName + '"');
            }

            // Each algorithm starts from the given parameters, not from what another's before.js set.
            TestParameters algoParameters = parameters;
            try {
                algoParameters = setupTestCase(dirWithAlgorithmTests, parameters);
                // Each algorithm's settings come from config under "algorithms.<folder name>".
                Config algorithmsConfig = config.getConfig("algorithms").getConfig(algoName);
                testAlgorithm(algoName, dirWithAlgorithmTests, algorithmsConfig, algoParameters);
            } finally {
                tearDownTestCase(dirWithAlgorithmTests, algoParameters);
            }
        }
    }

    private void testSingleAlgorithm(String algoName, File dirWithAlgorithmTests, TestParameters parameters) {
        assert dirWithAlgorithmTests.exists() && dirWithAlgorithmTests.isDirectory();

        try {
            // The parameters are reassigned so that after.js sees what before.js set. If setup
            // throws, teardown receives the original parameters instead.
            parameters = setupTestCase(dirWithAlgorithmTests, parameters);
            Config algorithmsConfig = config.getConfig("algorithms").getConfig(algoName);
            testAlgorithm(algoName, dirWithAlgorithmTests, algorithmsConfig, parameters);
        } finally {
            tearDownTestCase(dirWithAlgorithmTests, parameters);
        }
    }

    private void testAlgorithm(String algoName, File dirWithAlgorithmTests, Config config, TestParameters parent) {
        assert dirWithAlgorithmTests.exists() && dirWithAlgorithmTests.isDirectory();
        // The factory is built once per folder from the "settings" and "factory" entries. A nested
        // suite builds its own when testAlgorithm recurses.
        AlgorithmFactory factory = ConfigUtil.createBean(config.getConfig("settings"),
                ConfigUtil.getClass(config, "factory"));
        for (File testCaseDir : dirWithAlgorithmTests.listFiles(File::isDirectory)) {
            String simulationName = testCaseDir.getName();
            try {
                // Each child folder starts from the parent's parameters, so changes made by one
                // sibling's before.js are not seen by another sibling.
                TestParameters parameters = setupTestCase(testCaseDir, parent);
                if (AlgorithmBacktestContext.isTestCase(testCaseDir)) {
                    // Folder with an input journal is a test case, otherwise a test suite
                    runTestCase(algoName, parameters, factory, testCaseDir, simulationName);
                } else {
                    runTestSuite(algoName, config, parameters, testCaseDir);
                }
            } finally {
                // after.js receives a fresh copy of the parent parameters, not the ones this
                // folder's before.js produced.
                tearDownTestCase(testCaseDir, parent.clone());
            }
        }
    }

    private void runTestSuite(String algoName, Config config, TestParameters parameters, File testCaseDir) {
        if (verbose) {
            System.out.println("Running test suite \"" + testCaseDir.getName() + "\" for algorithm \"" + algoName + '"');
        }
        testAlgorithm(algoName, testCaseDir, config, parameters);
    }

    private void runTestCase(String algoName, TestParameters parameters, AlgorithmFactory factory, File testCaseDir,
            String simulationName) {
        if (verbose) {
            System.out.println("Running test case \"" + testCaseDir.getName() + "\" of algorithm \"" + algoName + '"');
        }
        // Every case uses algorithm id 1000 and the TimeBase URL from config.
        AlgorithmBacktestContext context = new AlgorithmBacktestContext(simulationName, 1000, algoName, factory,
                config.getString("timebase.url"), testCaseDir, parameters);
        AlgorithmBacktest simulation = new AlgorithmBacktest(context);
        simulation.run();
    }

    /**
     * Without a before.js, the same parameters object is returned uncopied. Otherwise the script
     * edits a copy, and that copy is returned. Script errors are rewrapped with the script's
     * absolute path.
     */
    private TestParameters setupTestCase(File testCaseDir, TestParameters parameters) {
        File setupJsFile = new File(testCaseDir, BEFORE_JS);
        try (FileReader reader = new FileReader(setupJsFile)) {
            TestParameters result = parameters.clone();
            engine.eval(reader, makeBindings(testCaseDir, result));
            return result;
        } catch (FileNotFoundException e) {
            return parameters;
        } catch (ScriptException e) {
            throw new RuntimeException("JS Error: " + e.getMessage() + " in " + setupJsFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void tearDownTestCase(File testCaseDir, TestParameters parameters) {
        File tearDownJsFile = new File(testCaseDir, AFTER_JS);
        // A missing after.js is simply skipped.
        try (FileReader reader = new FileReader(tearDownJsFile)) {
            engine.eval(reader, makeBindings(testCaseDir, parameters));
        } catch (FileNotFoundException e) {
            // Ignore
        } catch (ScriptException e) {
            throw new RuntimeException("JS Error: " + e.getMessage() + " in " + tearDownJsFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nonnull
    private Bindings makeBindings(File testCaseDir, TestParameters result) {
        Bindings bindings = new SimpleBindings();
        bindings.put("testCase", testCaseDir.getName());
        bindings.put("params", result);
        bindings.put("config", config);
        return bindings;
    }

    /**
     * -testDir is required and takes a value, -algo is optional, and -noSim and -verbose are
     * flags. -noSim turns the simulator off. On a parse error, usage is printed and the process
     * exits with code 1, so the null default is never returned.
     */
    private static AppArgs createCmdArgs(String[] args) {
        Options options = new Options();
        options.addOption(Option.builder("testDir").desc("Test directory").required().hasArg().build());
        options.addOption(Option.builder("algo").desc("Algorithm name").hasArg().build());
        options.addOption(Option.builder("noSim").desc("Disable simulator").build());
        options.addOption(Option.builder("verbose").desc("Verbose output").build());

        AppArgs appArgs = null;

        try {
            CommandLine cmd = new DefaultParser().parse(options, args);
            String algorithm = cmd.getOptionValue("algo");
            boolean useSimulator = !cmd.hasOption("noSim");
            String testDir = cmd.getOptionValue("testDir");
            boolean verbose = cmd.hasOption("verbose");
            appArgs = new AppArgs(testDir, algorithm, useSimulator, verbose);
        } catch (ParseException e) {
            new HelpFormatter().printHelp(100, "algo-sim", null, options, null, true);
            System.exit(1);
        }

        return appArgs;
    }

    /**
     * Immutable holder for the parsed command line; verbose is read directly from its field in
     * main.
     */
    private static class AppArgs {
        private final String testDir;
        private final String algorithm;
        private final boolean useSimulator;
        private final boolean verbose;

        AppArgs(String testDir, String algorithm, boolean useSimulator, boolean verbose) {
            this.testDir = testDir;
            this.algorithm = algorithm;
            this.useSimulator = useSimulator;
            this.verbose = verbose;
        }

        String getAlgorithm() {
            return algorithm;
        }

        boolean isUseSimulator() {
            return useSimulator;
        }

        final String getTestDir() {
            return testDir;
        }
    }

    /**
     * Joins the configured live pricing stream keys into a single select. For example, keys a and
     * b give "select * from a,b". An empty list gives null.
     */
    private static String getPricingServiceMarketDataSubscription(Config config) {
        /* Create a TB query selecting from all configured live pricing streams */

        List<String> streamKeys = config.getStringList("pricing.liveStreamKeys");
        if (streamKeys == null || streamKeys.isEmpty()) {
            return null;
        }

        return "select * from " + streamKeys.stream().map(Object::toString).collect(Collectors.joining(","));
    }
}
