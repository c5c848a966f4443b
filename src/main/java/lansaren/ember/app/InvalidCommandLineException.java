/*
 * Exception for a bad command line that prints the usage of the -filter and -file options to
 * standard error as soon as it is constructed, whether or not anything catches it.
 */
package lansaren.ember.app;

@SuppressWarnings("WeakerAccess")
class InvalidCommandLineException extends Exception {

	InvalidCommandLineException(String msg) {
		super(msg);

		System.err.println("Command line arguments (optional):");
		System.err.println("\t-filter <wildcard-pattern>\t\tUse '*' as wildcard symbol. This argument may be specified more than once");
		System.err.println("\t-filter @<wildcard-filename>\tSame as above but filters are stored in given file (one line per filter)");
		System.err.println("\t-file <counters-file>\t\t\tSpecifies location of Ember counter file. If this argument is skipped tool uses EMBER_WORK/EMBER_HOME environment variable to locate counters file");
	}
}
