/* Stand-in for the maker's utility library: file-safe names for URIs. */
package com.telmerex.util;

public final class URIUtils {

    private URIUtils() {
    }

    /** Replaces every ':' by '_', e.g. tcm:0-5-66560 gives tcm_0-5-66560. */
    public static String createFileSafeName(String uri) {
        return uri.replace(':', '_');
    }

    public static String createFileSafeName(TCMURI uri) {
        return createFileSafeName(uri.toString());
    }
}
