// Stand-in for the anvil utility library: parses ISO-8601 timestamps (UTC unless an offset is given) to epoch ms.
package lansaren.anvil.util.parser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

public final class TimestampParser {

    private TimestampParser() {
    }

    /** Accepts 2024-01-02T03:04:05.678Z, an offset instead of Z, no zone (UTC), a space for T, or a date alone. */
    public static long parseTimestampISO(final String text) {
        final String value = text.trim().replace(' ', 'T');
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (final DateTimeParseException e) {
            if (value.indexOf('T') < 0)
                return LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
            return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }
}
