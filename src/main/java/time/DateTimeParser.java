/*
 * Compiles the pattern once into a Joda formatter. parse returns a value without a time zone, and
 * throws IllegalArgumentException when the text does not match the pattern.
 */
package time;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses date time strings of one pattern into a Joda LocalDateTime.
 */
public final class DateTimeParser {
    public final DateTimeFormatter formatter;

    public DateTimeParser(String pattern) {
        this.formatter = DateTimeFormat.forPattern(pattern);
    }

    public LocalDateTime parse(String text) {
        return formatter.parseLocalDateTime(text);
    }
}
