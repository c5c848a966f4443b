/*
 * Turns a console line into a command ready to run: the line is split into tokens, the first token
 * selects a registered command, and that command receives all tokens before it is returned for
 * execution. Commands are created once with the same ConsoleContext and reused for every line, so
 * each parse reconfigures the same instance that the caller then executes.
 */
package lansaren.ember.console;

import lansaren.ember.console.command.CancelCommand;
import lansaren.ember.console.command.CliCommand;
import lansaren.ember.console.command.DiscardCommand;
import lansaren.ember.console.command.ExitCommand;
import lansaren.ember.console.command.HaltCommand;
import lansaren.ember.console.command.HelpCommand;
import lansaren.ember.console.command.ListRiskTableCommand;
import lansaren.ember.console.command.ListServicesCommand;
import lansaren.ember.console.command.MassStatusCommand;
import lansaren.ember.console.command.ReplaceCommand;
import lansaren.ember.console.command.ResumeCommand;
import lansaren.ember.console.command.SetCommand;
import lansaren.ember.console.command.SleepCommand;
import lansaren.ember.console.command.StatusCommand;
import lansaren.ember.console.command.SubmitCommand;
import lansaren.ember.console.command.UnsetCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleParser {

    /**
     * Keyed by command name in registration order; a later command with the same name replaces the
     * earlier one.
     */
    private final Map<String, CliCommand> commands = new LinkedHashMap<>();

    // One or more non-whitespace letters OR a quoted CharSequence
    private final Pattern spaceAndQuotesRegex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");

    /**
     * HelpCommand is added last but receives the map itself, so it sees every command, itself
     * included.
     */
    ConsoleParser(ConsoleContext context) {
        add(new SetCommand(context));
        add(new UnsetCommand(context));

        add(new SubmitCommand(context));
        add(new ReplaceCommand(context));
        add(new CancelCommand(context));
        add(new StatusCommand(context));
        add(new MassStatusCommand(context));
        add(new DiscardCommand(context));

        add(new HaltCommand(context));
        add(new ResumeCommand(context));

        add(new SleepCommand(context));
        add(new ExitCommand(context));

        add(new ListServicesCommand(context));
        add(new ListRiskTableCommand(context));

        add(new HelpCommand(commands, context));
    }

    private void add(CliCommand command) {
        commands.put(command.getName(), command);
    }

    /**
     * Example: set symbol "BTC USD" splits to set, symbol and BTC USD, and the set command gets
     * all three, its own name at index 0; an empty or all-whitespace line gives no tokens and
     * throws.
     */
    public CliCommand parse(String input) throws CliParseException {
        String[] args = split(input);

        if (args.length < 1) {
            throw new CliParseException("No command specified");
        }

        CliCommand cmd = commands.get(args[0]);
        if (cmd == null) {
            throw new CliParseException("Unknown command: " + args[0]);
        }

        // Any exception from apply propagates, so no command is returned for arguments it rejects.
        cmd.apply(args);

        return cmd;
    }

    private String[] split(String input) {
        ArrayList<String> matchList = new ArrayList<>();

        Matcher regexMatcher = spaceAndQuotesRegex.matcher(input);

        // Quote characters never join an unquoted word, so a"b c" yields a and then b c; an
        // unmatched quote is skipped, and "" yields an empty token.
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

        return matchList.toArray(new String[0]);
    }
}
