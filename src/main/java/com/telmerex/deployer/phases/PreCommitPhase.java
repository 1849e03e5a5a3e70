/*
 * Replays the transaction log persisted by the processing phase inside a storage transaction.
 * prepare runs the pre-transaction processor worker and starts the pre-finalize step, plus the
 * finalize step when the package has no transaction control. execute loads the log, starts the
 * storage transaction, binds the log to the thread-local transaction if none is bound, runs each
 * logged worker, and always clears the thread-local afterwards. Any failure rolls the storage
 * transaction back and becomes a ProcessingException for the executor's retry loop.
 */
package com.telmerex.deployer.phases;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.ProcessorPhase;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.deployer.workers.ProcessorWorker;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreCommitPhase extends AbstractStorageStep {
    private static final Logger log = LoggerFactory.getLogger(PreCommitPhase.class);
    private File transactionLogLocation;
    /**
     * The executor reads this after each failure. It is set to false on SQL grammar and generic
     * JDBC errors and never reset, so later runs on this instance are not retried either.
     */
    private boolean canRetry = true;

    public PreCommitPhase(File transactionLogLocation) {
        this.transactionLogLocation = transactionLogLocation;
    }

    @Override
    public boolean canRetry() {
        return canRetry;
    }

    @Override
    public WorkStepItem getWorkStepItem(DeployContext context) {
        // With transaction control the pre-finalize step is the one marked failed; without it, the
        // finalize step is.
        if (isTransaction(context)) {
            return context.getTransaction().getPreFinalizeStep();
        } else {
            return context.getTransaction().getFinalizeStep();
        }
    }

    @Override
    public void prepare(DeployContext context) throws ProcessingException {
        DeployerTransaction deployerTransaction = context.getTransaction();
        TransportPackage transportPackage = getTransportPackage(context);

        log.info("Executing phase: {} for transaction: {}",
                ProcessorPhase.PRE_TRANSACTION.getName(),
                deployerTransaction.getTransactionId());

        new ProcessorWorker(transportPackage, ProcessorPhase.PRE_TRANSACTION, transactionLogLocation).doWork(deployerTransaction);

        deployerTransaction.startStep(deployerTransaction.getPreFinalizeStep());

        if (!isTransaction(context)) {
            deployerTransaction.startStep(deployerTransaction.getFinalizeStep());
        }
    }

    @Override
    public DeployContext execute(DeployContext context, boolean isRetry) throws ProcessingException {
        DeployerTransaction deployerTransaction = context.getTransaction();

        TransportPackage transportPackage = getTransportPackage(context);

        // The log is loaded outside the try, so anything load throws skips the rollback in
        // handleFailure.
        TransactionLog loadedTransaction = TransactionPersistence.load(transportPackage.getTransactionId(),
                transactionLogLocation);

        try {
            startTransaction(deployerTransaction.getTransactionId());

            // A transaction id already bound to the thread is kept, but the finally block clears
            // the binding regardless.
            if (LocalThreadTransaction.getTransactionId() == null)
                LocalThreadTransaction.set(loadedTransaction);

            runPrepare(loadedTransaction);

        } catch (SQLGrammarException e) {
            canRetry = false;
            handleFailure(context.getTransactionId(), e);

        } catch (GenericJDBCException e) {
            canRetry = false;
            handleFailure(context.getTransactionId(), e);

        } catch (ProcessingException e) {
            handleFailure(context.getTransactionId(), e);


        } catch (Throwable e) {
            handleFailure(context.getTransactionId(), e);

        } finally {
            // Always clean up the transaction
            LocalThreadTransaction.set(null);
        }
        return context;
    }

    /**
     * Rolls back first and then always throws, so execute never returns normally after a caught
     * error.
     */
    private void handleFailure(String transactionId, Throwable e) throws ProcessingException {
        log.warn("Failed to Prepare: {} error: {}", transactionId, e.getMessage());
        rollbackTransaction(transactionId);
        throw new ProcessingException("Unable to prepare transaction: " + transactionId, e);
    }

    /**
     * Workers run in log order over a copy of the list, so changes to the log's list during doWork
     * do not disturb iteration. Only StorageException is wrapped here; other exceptions reach
     * execute's catch blocks, which roll back too.
     */
    private void runPrepare(TransactionLog loadedTransaction) throws ProcessingException {
        int current = 0;
        int total = loadedTransaction.getTransactionWorkers().size();
        log.info("Executing workers for transaction: {} with {} Workers", loadedTransaction.getTransactionId(), total);
        List<TransactionLogItemWorker> workers = new ArrayList<>(loadedTransaction.getTransactionWorkers());
        for (TransactionLogItemWorker itemWorker : workers) {
            current++;
            try {
                long start = System.currentTimeMillis();
                log.debug("Executing worker {} this is worker {} of: {}", itemWorker.toString(), current, total);
                itemWorker.doWork();
                long finish = System.currentTimeMillis();
                log.debug("Executing worker: {} took: {}", itemWorker.toString(), (finish - start));
            } catch (StorageException e) {
                log.warn("Unable to store item inside current transaction: {}", e.getMessage());
                throw new ProcessingException("Unable to store item inside current transaction", e);
            }
        }
    }

    @Override
    public void onSuccess(DeployContext context) throws ProcessingException {
        DeployerTransaction transaction = context.getTransaction();
        transaction.getPreFinalizeStep().complete(true);
    }

    @Override
    public void onFailure(DeployContext context) throws ProcessingException {
        DeployerTransaction transaction = context.getTransaction();
        if (!isTransaction(context)) {
            transaction.getPreFinalizeStep().complete(false);
            transaction.getFinalizeStep().complete(true); // when there is no transaction
        } else {
            transaction.getPreFinalizeStep().complete(true);
        }
    }

    private boolean isTransaction(DeployContext context) {
        // Transaction control is read from the deploy package, not from the transport package.
        return context.getDeployPackage().isTransactionControl();
    }

    @Override
    public String toString() {
        return "Deployment Prepare Commit Phase";
    }
}
