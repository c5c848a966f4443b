package lansaren.ember.console;

import lansaren.ember.console.command.CliCommand;

import java.util.Scanner;

public class EmberConsoleApp {

    public static void main(String[] args) {
        Scanner input = new Scanner(System.in);
        ConsoleContext context = new ConsoleContext(input, System.out);
        ConsoleParser parser = new ConsoleParser(context);

        // The hook saves properties and closes the bus when the JVM exits, including on Ctrl+C and
        // at the end of the input.
        Runtime.getRuntime().addShutdownHook(new Thread(context::close));

        while (true) {
            System.out.print("==> ");
            if (!input.hasNextLine())
                break;
            String command = input.nextLine().trim();

            if (!command.isEmpty()) {
                try {
                    CliCommand cmd = parser.parse(command);
                    cmd.execute();
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }

            }

        }
        System.exit(0);
    }
}
