/* Stand-in for the host deployer service's API: a step failure. */
package com.jaldeza.delivery.deployer.api.processing.exception;

public class ProcessingException extends Exception {

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
