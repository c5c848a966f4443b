/*
 * Scripted console sessions are fed through standard input to two debuggers reading a journal of
 * two order batches, 14 messages, and the printed output is checked.
 */
package lansaren.ember.journal.dbg;

import com.typesafe.config.Config;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.journal.JournalToolsTest;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JournalDebuggersTest {
    @TempDir
    Path temp;

    @BeforeAll
    static void home() throws Exception {
        JournalToolsTest.home();
    }

    @Test
    void omsDebuggerStepsBreaksListsAndReportsBadCommands() throws Exception {
        Config config = JournalToolsTest.config(temp.resolve("journal"), "");
        JournalToolsTest.write(config, JournalToolsTest.orders(2));
        // One command per line; the final empty string ends the input with a newline, so the last
        // command is read.
        String commands = String.join("\n", "h", "bogus", "s 2", "l", "b -o 2-0 -s CLIENT", "b -d SIM", "b -l", "b -r 2",
                "c", "i", "i -s CLIENT -o 1-0", "l -a -i AAPL", "b -r all", "c -o 2-1", "s 3", "c", "");
        String out = JournalToolsTest.run(commands, () -> {
            try (OMSDebugger debugger = new OMSDebugger();
                 EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config)) {
                // A step breakpoint of 1 stops the debugger at the first message so it reads
                // commands.
                debugger.setStepBreakPoints(BreakPoint.createStepBreakPoint(1));
                while (reader.read(debugger)) ;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(out.contains("[Step 1]") && out.contains("Unknown command: bogus") && out.contains("[Step 3]"), out);
        assertTrue(out.contains("[Step 4]    (source=CLIENT and order_id=2-0)") && out.contains("Removed breakpoint: (2)"), out);
        // Steps 1 to 7 are batch 0 and steps 8 to 14 batch 1, so the request for order 2-1 is step
        // 11.
        assertTrue(out.contains("[Step 11]") && !out.contains("[Step 12]"), "c -o 2-1 stops at the request of order 2-1 only: " + out);
        String step14 = out.substring(out.indexOf("[Step 14]"));
        // Step 14 is the cancel event of 2-1; the text of that step up to the next "==>" must
        // count two active orders, 1-0 and 1-1.
        assertTrue(step14.substring(0, step14.indexOf("==>")).contains("active orders: 2"), "the order canceled at this step is no longer active: " + out);
    }

    @Test
    void orderStateDebuggerFollowsOneOrder() throws Exception {
        Config config = JournalToolsTest.config(temp.resolve("journal"), "");
        JournalToolsTest.write(config, JournalToolsTest.orders(2));
        // The order is named as source and order id; the three input lines are two empty ones and
        // then 5.
        String out = JournalToolsTest.run("\n\n5\n", () -> OrderStateDebugger.main(new String[]{"CLIENT:2-1"}));
        assertTrue(out.contains("\"2-1\"") && out.contains("CANCELED") && !out.contains("\"1-1\""), out);
    }
}
