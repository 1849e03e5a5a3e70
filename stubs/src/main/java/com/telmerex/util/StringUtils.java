/* Stand-in for the maker's utility library: small string helpers. */
package com.telmerex.util;

public final class StringUtils {

    public static final String NEWLINE_CHARACTER = "\n";

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** Literal replace-all; a null text gives null. */
    public static String replace(String text, String search, String replacement) {
        return text == null ? null : text.replace(search, replacement);
    }
}
