package com.telmerex.deployer;

/**
 * Signals that a package, a module or a deployment phase could not be processed.
 */
public class ProcessingException extends Exception {

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
