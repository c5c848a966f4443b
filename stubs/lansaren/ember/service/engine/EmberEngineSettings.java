// Stand-in for the order service framework: engine settings from the engine section.
package lansaren.ember.service.engine;

import java.util.Collections;
import java.util.List;

public final class EmberEngineSettings {

    private final int maxRequestErrorsToLog;
    private final int maxInactiveUnknownWarningsToLog;
    private final int maxRiskVetosToLog;
    private final boolean convertStatusEventsToNormalEvents;
    private List<String> nullDestinations = Collections.emptyList();

    public EmberEngineSettings(int maxRequestErrorsToLog, int maxInactiveUnknownWarningsToLog, int maxRiskVetosToLog,
                               boolean convertStatusEventsToNormalEvents, boolean useMaxRemainingQuantity) {
        this.maxRequestErrorsToLog = maxRequestErrorsToLog;
        this.maxInactiveUnknownWarningsToLog = maxInactiveUnknownWarningsToLog;
        this.maxRiskVetosToLog = maxRiskVetosToLog;
        this.convertStatusEventsToNormalEvents = convertStatusEventsToNormalEvents;
    }

    public static EmberEngineSettings makeWithDefault() {
        return new EmberEngineSettings(100, 100, 100, false, false);
    }

    public int getMaxRequestErrorsToLog() {
        return maxRequestErrorsToLog;
    }

    public int getMaxInactiveUnknownWarningsToLog() {
        return maxInactiveUnknownWarningsToLog;
    }

    public int getMaxRiskVetosToLog() {
        return maxRiskVetosToLog;
    }

    /** Status events that report a new order state go to the source as the matching normal event. */
    public boolean isConvertStatusEventsToNormalEvents() {
        return convertStatusEventsToNormalEvents;
    }

    /** Destinations that take orders without passing them anywhere. */
    public List<String> getNullDestinations() {
        return nullDestinations;
    }

    public void setNullDestinations(List<String> nullDestinations) {
        this.nullDestinations = nullDestinations;
    }
}
