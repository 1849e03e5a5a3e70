/* Stand-in for the maker's utility library: failure to create a class by reflection. */
package com.telmerex.util;

public class TelmerexReflectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelmerexReflectionException(String message) {
        super(message);
    }

    public TelmerexReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
