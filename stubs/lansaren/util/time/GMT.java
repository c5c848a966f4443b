// Stand-in for the util library: date-time parsing in GMT.
package lansaren.util.time;

import lansaren.anvil.util.parser.TimestampParser;

import java.util.Date;

public final class GMT {

    private GMT() {
    }

    /** Parses "yyyy-MM-dd[ HH:mm:ss[.SSS]]" (or ISO-8601) as GMT. */
    public static Date parseDateTime(final String text) {
        return new Date(TimestampParser.parseTimestampISO(text));
    }
}
