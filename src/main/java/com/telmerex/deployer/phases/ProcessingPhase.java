/*
 * Runs the processor worker for the pre-processing, processing and post-processing phases in that
 * order, and each run returns a transaction log of workers. Their workers are merged, in the same
 * order, into one new log for this transaction id. That log is persisted under the transaction log
 * location for the pre-commit phase to load and replay. The phase is not retried, and both events
 * complete the process step with true.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.ProcessorPhase;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.deployer.workers.ProcessorWorker;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingPhase extends AbstractDeployStep {
    private static final Logger log = LoggerFactory.getLogger(ProcessingPhase.class);
    private File transactionLogLocation;

    public ProcessingPhase(File transactionLogLocation) {
        this.transactionLogLocation = transactionLogLocation;
    }

    @Override
    public boolean canRetry() {
        return false;
    }


    @Override
    public WorkStepItem getWorkStepItem(DeployContext context) {
        return context.getTransaction().getProcessStep();
    }

    @Override
    public void prepare(DeployContext context) throws ProcessingException {
        DeployerTransaction deployerTransaction = context.getTransaction();
        deployerTransaction.startStep(deployerTransaction.getProcessStep());
    }

    @Override
    public DeployContext execute(DeployContext context, boolean isRetry) throws ProcessingException {
        DeployerTransaction deployerTransaction = context.getTransaction();
        TransportPackage transportPackage = getTransportPackage(context);

        log.info("Starting executing of phase: {} for transaction: {}",
                ProcessorPhase.PRE_PROCESSING,
                deployerTransaction.getTransactionId());

        // An exception from any of the three runs stops the later runs, so no log is persisted.
        TransactionLog preProcessTransLog =
                    new ProcessorWorker(transportPackage, ProcessorPhase.PRE_PROCESSING, transactionLogLocation).doWork(deployerTransaction);

        log.info("Starting executing of phase: {} for transaction: {}",
                ProcessorPhase.PROCESSING,
                deployerTransaction.getTransactionId());

        TransactionLog processingTransLog =
                    new ProcessorWorker(transportPackage, ProcessorPhase.PROCESSING, transactionLogLocation).doWork(deployerTransaction);

        log.info("Starting executing of phase: {} for transaction: {}",
                ProcessorPhase.POST_PROCESSING,
                deployerTransaction.getTransactionId());

        TransactionLog postProcessTransLog =
                new ProcessorWorker(transportPackage, ProcessorPhase.POST_PROCESSING, transactionLogLocation).doWork(deployerTransaction);

        // The log is built fresh rather than reusing one of the three; its id is the transport
        // package's transaction id as a string.
        TransactionLog transLog = new TransactionLog(transportPackage.getTransactionId().toString(), transactionLogLocation);
        // Adding in phase order keeps pre-processing workers first and post-processing workers
        // last when the log is replayed.
        transLog.getTransactionWorkers().addAll(preProcessTransLog.getTransactionWorkers());
        transLog.getTransactionWorkers().addAll(processingTransLog.getTransactionWorkers());
        transLog.getTransactionWorkers().addAll(postProcessTransLog.getTransactionWorkers());

        log.info("We have {} transaction items waiting for commit.", transLog.getTransactionWorkers().size());
        log.info("Persisting transaction log for transaction: {}.", deployerTransaction.getTransactionId());

        // The log is persisted only after all three runs returned; handlePipelineError deletes it
        // if this or a later phase fails.
        TransactionPersistence.persist(transLog, transactionLogLocation);

        return context;
    }

    @Override
    public void onSuccess(DeployContext context) throws ProcessingException {
        completeStep(context.getTransaction());
    }

    @Override
    public void onFailure(DeployContext context) throws ProcessingException {
        completeStep(context.getTransaction());
    }

    /**
     * Both events call this, so the process step ends with true even when execute failed.
     */
    private void completeStep(DeployerTransaction transaction) {
        transaction.getProcessStep().complete(true);
    }

    @Override
    public String toString() {
        return "Deployment Processing Phase";
    }

}
