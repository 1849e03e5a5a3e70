/* Stand-in for the maker's utility library: time-span parsing. */
package com.telmerex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtils {

    private static final Pattern SPAN = Pattern.compile("(\\d+)\\s*(ms|s|m|h)");

    private TimeUtils() {
    }

    /**
     * Converts a span such as "2s", "500ms", "5m" or "1h" to milliseconds.
     * @throws IllegalArgumentException when the text is not such a span
     */
    public static long convertTimeToMs(String time) {
        Matcher m = time == null ? null : SPAN.matcher(time.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid time span: " + time);
        }
        long value = Long.parseLong(m.group(1));
        switch (m.group(2)) {
            case "ms": return value;
            case "s": return value * 1000L;
            case "m": return value * 60_000L;
            default: return value * 3_600_000L;
        }
    }
}
