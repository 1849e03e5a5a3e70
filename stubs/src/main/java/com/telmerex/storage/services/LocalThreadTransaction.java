/* Stand-in for the maker's content data store (here a small file-system store): the transaction log bound to a thread. */
package com.telmerex.storage.services;

import com.telmerex.deployer.model.transaction.TransactionLog;

/**
 * Binds a transaction log to the current thread. Deliberately not inheritable: pool threads are
 * created from other threads.
 */
public final class LocalThreadTransaction {

    private static final ThreadLocal<TransactionLog> TRANSACTION = new ThreadLocal<TransactionLog>();

    private LocalThreadTransaction() {
    }

    /** @param transactionLog the log of the current thread; null clears it */
    public static void set(TransactionLog transactionLog) {
        TRANSACTION.set(transactionLog);
    }

    public static TransactionLog get() {
        return TRANSACTION.get();
    }

    /** @return the id of the current thread's log, null when none is bound */
    public static String getTransactionId() {
        TransactionLog transactionLog = TRANSACTION.get();
        return transactionLog == null ? null : transactionLog.getTransactionId();
    }
}
