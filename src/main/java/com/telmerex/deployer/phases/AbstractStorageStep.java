/*
 * Static helpers that let storage phases start, commit and roll back a storage transaction through
 * StorageManagerFactory, keyed by transaction ID. Start and commit turn a StorageException into a
 * ProcessingException; rollback passes nothing on.
 */
package com.telmerex.deployer.phases;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.StorageManagerFactory;

public abstract class AbstractStorageStep extends AbstractDeployStep {

    protected static void startTransaction(String transactionId) throws ProcessingException {
        try {
            StorageManagerFactory.startTransaction(transactionId);
        } catch (StorageException e) {
            throw new ProcessingException("Unable to start transactions", e);
        }
    }

    protected static void commitTransaction(DeployerTransaction transaction) throws ProcessingException {
        try {
            // The finalize step is marked as started before the commit, so it is recorded as begun
            // even when the commit throws.
            transaction.startStep(transaction.getFinalizeStep());
            StorageManagerFactory.commitTransaction(transaction.getTransactionId());
        } catch (StorageException e) {
            throw new ProcessingException("Unable to commit transactions", e);
        }
    }

    protected static void rollbackTransaction(String transactionId) {
        StorageManagerFactory.rollbackTransaction(transactionId);
    }
    
}
