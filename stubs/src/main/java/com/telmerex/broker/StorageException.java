/* Stand-in for the maker's content data store (here a small file-system store): its storage error. */
package com.telmerex.broker;

/**
 * A storage operation failed.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
