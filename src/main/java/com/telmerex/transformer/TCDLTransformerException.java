package com.telmerex.transformer;

/**
 * Thrown when a TCDL item cannot be parsed or transformed.
 */
public class TCDLTransformerException extends Exception {

    public TCDLTransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
