/*
 * Writes the risk limits of each risk projection as risk update requests, each holding one INSERT
 * table command. A single request and command are built in the constructor and reused. before()
 * stamps the projection name and time. Each (conditions, limits) pair the risk manager visits is
 * set on the command and written at once. A projection with no visited rows writes nothing.
 */
package lansaren.ember.journal.compaction;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.message.risk.MutableRiskTableCommand;
import lansaren.ember.message.risk.MutableRiskUpdateRequest;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.util.function.BiConsumer;

final class RiskAppender {

    /**
     * The method reference is created once and held, so visiting each projection reuses it.
     */
    private final BiConsumer<ObjectList<RiskCondition>, ObjectList<RiskLimit>> consumer = this::append;
    private final MutableRiskTableCommand command;
    private final MutableRiskUpdateRequest snapshot;
    private final EmberJournalSnapshot writer;
    private final RiskManager riskManager;

    public RiskAppender(EmberJournalSnapshot writer, RiskManager riskManager) {
        final MutableRiskTableCommand command = new MutableRiskTableCommand();

        command.setCmdType(RiskTableCommandType.INSERT);

        // The list holds only the one command, so every written request carries exactly one table
        // row.
        final ObjectArrayList<RiskTableCommand> commands = new ObjectArrayList<>(1);

        commands.add(command);

        final MutableRiskUpdateRequest snapshot = new MutableRiskUpdateRequest();

        snapshot.setCommands(commands);

        this.command = command;
        this.snapshot = snapshot;
        this.writer = writer;
        this.riskManager = riskManager;
    }

    public void append() {
        for (Projection projection : riskManager.getRiskProjections()) {
            before(projection);

            riskManager.visit(projection, consumer);

            after();
        }
    }

    private void before(Projection projection) {
        // The projection's toString is used as its name in the request; all rows of the projection
        // share it and the timestamp.
        this.snapshot.setProjection(projection.toString());

       this.snapshot.setTimestamp(SystemEpochClock.INSTANCE.time());
    }

    /**
     * Nothing is left to flush per projection, because each row is written as soon as it is
     * visited.
     */
    private void after() {
    }

    private void append(ObjectList<RiskCondition> conditions, ObjectList<RiskLimit> limits) {
        // The command holds whatever lists this visit supplied; they are written immediately,
        // before the next visit call replaces them.
        command.setConditions(conditions);
        command.setLimits(limits);

        writer.write(snapshot);
    }
}
