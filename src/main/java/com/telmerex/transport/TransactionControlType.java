package com.telmerex.transport;

/**
 * The transaction control of a transport package, as given in its transaction header.
 */
public enum TransactionControlType {
    PREPARE, COMMIT, ROLLBACK, WAIT;

    /**
     * @return the control named by the text, ignoring case, or null for null or unknown text
     */
    public static TransactionControlType getType(String type) {
        for (TransactionControlType control : values()) {
            if (control.name().equalsIgnoreCase(type)) {
                return control;
            }
        }
        return null;
    }
}
