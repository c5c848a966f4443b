/*
 * Turns one debugger input line into a configured command. The first word selects a registered
 * command, and the tokenized rest is passed to that command's apply before it is returned for
 * execution. The constructor fills two insertion-ordered maps, one by full name and one by short
 * name. The full-name map is shared with the help command, which lists commands in registration
 * order.
 */
package lansaren.ember.journal.dbg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.ParseException;

public class DbgCommandParser {
    /**
     * Matches unquoted words, double-quoted text (group 1) or single-quoted text (group 2); for
     * example, -o "A 1" x yields -o, A 1 and x.
     */
    private static final Pattern spaceAndQuotesRegex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
    private static final String[] NO_ARGS = new String[0];

    private static String[] split(String input) {
        ArrayList<String> matchList = new ArrayList<>();
        Matcher regexMatcher = spaceAndQuotesRegex.matcher(input);
        while (regexMatcher.find()) {
            if (regexMatcher.group(1) != null) {
                // Add double-quoted string without the quotes
                matchList.add(regexMatcher.group(1));
            } else if (regexMatcher.group(2) != null) {
                // Add single-quoted string without the quotes
                matchList.add(regexMatcher.group(2));
            } else {
                // Add unquoted word
                matchList.add(regexMatcher.group());
            }
        }

        return matchList.toArray(NO_ARGS);
    }

    private final Map<String, DbgCommand> commands = new LinkedHashMap<>();
    private final Map<String, DbgCommand> shortCommands = new LinkedHashMap<>();

    public DbgCommandParser(OMSDebugger debugger) {
        add(new StepCommand(debugger));
        add(new ContinueCommand(debugger));
        add(new BreakCommand(debugger));
        add(new ListCommand(debugger));
        add(new InfoCommand(debugger));
        add(new QuitCommand(debugger));
        add(new HelpCommand(commands, debugger));
    }
    private void add(DbgCommand command) {
        commands.put(command.getName(), command);
        shortCommands.put(command.getShortName(), command);
    }

    public DbgCommand parse(String input) throws ParseException {
        int index = input.indexOf(" ");
        String command = index < 0 ? input : input.substring(0, index);
        // One-character words are looked up only by short name and longer ones only by full name;
        // empty input fails as an unknown command.
        DbgCommand cmd = (command.length() == 1 ? shortCommands : commands).get(command);
        if (cmd == null) {
            throw new ParseException("Unknown command: " + command);
        }
        // apply runs here, so a returned command already holds its parsed arguments.
        String[] args = (index < 0) ?  NO_ARGS : split(input.substring(index).trim());
        cmd.apply(args);
        return cmd;
    }
}
