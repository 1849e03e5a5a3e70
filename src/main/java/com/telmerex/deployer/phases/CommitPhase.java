/*
 * Commit phase of a deployment. prepare starts the transaction's finalize step. execute opens the
 * storage transaction; on a retry it first runs a PreCommitPhase on the same context, then commits
 * and removes the persisted transaction log entry. Any failure rolls back and is rethrown as a
 * ProcessingException, and SQL grammar or generic JDBC errors also clear canRetry. onSuccess runs
 * the POST_TRANSACTION processors on the selected transport package. Both onSuccess and onFailure
 * complete the finalize step.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.ProcessorPhase;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.deployer.workers.ProcessorWorker;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitPhase extends AbstractStorageStep {

    private Logger log =  LoggerFactory.getLogger(CommitPhase.class);
    private File transactionLogLocation;
    /**
     * Starts true and is only ever cleared, by SQL grammar or generic JDBC failures in execute;
     * once false, it stays false for this instance.
     */
    private boolean canRetry = true;

    public CommitPhase(File transactionLogLocation) {
        this.transactionLogLocation = transactionLogLocation;
    }

    public WorkStepItem getWorkStepItem(DeployContext context) {
        return context.getTransaction().getFinalizeStep();
    }

    @Override
    public boolean canRetry() {
        return canRetry;
    }

    public void prepare(DeployContext context) throws ProcessingException {
        DeployerTransaction transaction = context.getTransaction();
        transaction.startStep(transaction.getFinalizeStep());
    }

    public DeployContext execute(DeployContext context, boolean retry) throws ProcessingException {
        DeployerTransaction transaction = context.getTransaction();
        TransportPackage tpPackage = getTransportPackage(context);
        String transactionId = transaction.getTransactionId();
        try {
            startTransaction(transaction.getTransactionId());
            if (retry) {
               log.info("Received commit, transaction still needs to be prepared: {}", transaction.getTransactionId());
               // The retry path covers a commit that arrives before the transaction was prepared,
               // so the pre-commit work runs inside the storage transaction just started.
               new PreCommitPhase(transactionLogLocation).execute(context, retry);
            }
            log.info("Committing transaction: {}", transactionId);
            commitTransaction(transaction);
            // The entry is removed only after a successful commit, so a failed commit leaves the
            // persisted entry in place.
            TransactionPersistence.remove(tpPackage.getTransactionId(), transactionLogLocation);
        } catch (SQLGrammarException e) {
            canRetry = false;
            handleFailure(transactionId, e);
        } catch (GenericJDBCException e) {
            canRetry = false;
            handleFailure(transactionId, e);
        } catch (Throwable e) {
            handleFailure(transactionId, e);
        }
        return context;
    }

    private void handleFailure(String transactionId, Throwable e) throws ProcessingException {
        log.warn("Failed to commit: {} error: {}", transactionId, e.getMessage());
        rollbackTransaction(transactionId);
        throw new ProcessingException("Commit failed for transaction: " + transactionId, e);
    }

    public void onSuccess(DeployContext context) throws ProcessingException {
        DeployerTransaction transaction = context.getTransaction();
        TransportPackage tpPackage = getTransportPackage(context);

        log.info("Executing phase: {} for transaction: {}", ProcessorPhase.POST_TRANSACTION.getName(),
                transaction.getTransactionId());
        new ProcessorWorker(tpPackage, ProcessorPhase.POST_TRANSACTION, transactionLogLocation)
                .doWork(transaction);
        completeStep(context.getTransaction());
    }

    /**
     * Completes the finalize step with the same flag as onSuccess but skips the POST_TRANSACTION
     * processors.
     */
    public void onFailure(DeployContext context) throws ProcessingException {
        completeStep(context.getTransaction());
    }

    private void completeStep(DeployerTransaction transaction) {
        transaction.getFinalizeStep().complete(true);
    }

    @Override
    public String toString() {
        return "Deployment Commit Phase";
    }
}
