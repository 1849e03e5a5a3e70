/*
 * Drives one deployment through a linked chain of pipeline elements, each of which may hold a
 * phase. execute starts the transaction and walks the chain in doExecute. It then decides from the
 * work steps whether the transaction is finished; if so, it completes the transaction and sends a
 * success notification when nothing failed. Each phase is prepared, executed with retries and then
 * given its onSuccess event, while a ProcessingException instead goes through handlePipelineError
 * and the element's fail branch. Phase events run through runSafeEvent, so their errors are only
 * logged.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.deployer.phases.pipeline.PipelineElement;
import com.telmerex.distribution.NotificationMessage;
import com.telmerex.distribution.TransactionState;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.notification.responder.FileNotificationGenerator;
import com.telmerex.transport.transportpackage.TransportPackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployPipelineExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(DeployPipelineExecutor.class);
    /**
     * With these limits a retryable phase runs at most 11 times, with a pause of ATTEMPT_INTERVAL
     * milliseconds between tries.
     */
    private static final int FIRST_ATTEMPT = 1;
    private static final int MAX_ATTEMPTS = 10;
    private static final int ATTEMPT_INTERVAL = 100;
    private PipelineElement element;
    private DeployerLocationConfiguration locationConfiguration;

    public DeployPipelineExecutor(PipelineElement element, DeployerLocationConfiguration locationConfiguration) {
        this.element = element;
        this.locationConfiguration = locationConfiguration;
    }

    public void execute(DeployContext context) {
        LOG.info("Starting executing deployment pipeline for: {}", context.getTransactionId());
        long start = System.currentTimeMillis();
        DeployerTransaction transaction = context.getTransaction();
        transaction.start(true);

        doExecute(context);

        // This is also checked after a failure; while a step is unfinished, as when waiting for
        // commit, the result is false and the transaction is left open.
        boolean transactionCompleted = checkTransactionCompleted(transaction, context.getDeployPackage().getType());
        LOG.debug("Checking if transaction is completed: {} is {}", transaction.getTransactionId(), transactionCompleted);
        if (transactionCompleted) {
            // A failed transaction is still completed here, but only one without failure gets the
            // success notification.
            if (!transaction.isFailed()) {
                handleCompatibleDeploymentNotification(context, "Successfully deployed content for transaction: " +
                        context.getTransactionId(), true);
            }
            LOG.info("Transaction is completed: {}", transaction.getTransactionId());
            transaction.complete(true);
        }

        long end = System.currentTimeMillis();
        LOG.info("Finished executing deployment pipeline for: {} in {} ms.", context.getTransactionId(), (end - start));
    }

    private enum SAFE_EVENT {
        onSuccess,
        onFailure
    }

    private void doExecute(DeployContext context) {
        PipelineElement current = element;
        // Holds the context returned by the last successful execute, which the events and the
        // error handler receive; prepare and execute are always given the original context.
        DeployContext currentContext = context;
        while (current != null) {
            DeployerPhase phase = current.getPhase();
            try {
                if (phase != null) {
                    LOG.info("Executing deployment phase: {} for transaction: {}", phase, context.getTransactionId());
                    phase.prepare(context);
                    currentContext = runMainExecutePhase(context, phase);
                    // A failure inside onSuccess is swallowed by runSafeEvent, so it never sends
                    // the pipeline down the fail branch.
                    runSafeEvent(phase, currentContext, SAFE_EVENT.onSuccess);
                } else {
                    LOG.debug("No phase was available for execution of pipeline element: {} in transaction: {}", current, context.getTransactionId());
                }

                current =  current.getNext(context);
            } catch (ProcessingException e) {
                // ProcessingExceptions from prepare or from the retry loop land here; unchecked
                // exceptions thrown by prepare are not caught and leave execute.
                handlePipelineError(currentContext, current, e);

                // The fail element runs through this same loop, so it can have its own next and
                // fail elements; without one the loop ends.
                PipelineElement fail = current.getFail(context);
                if (fail != null) {
                    current = fail;
                } else {
                    current = null;
                }
            }
        }
    }

    /**
     * Deletes the persisted transaction log, marks the phase's work step failed with the exception
     * message, runs onFailure and sends a failure notification. The transaction itself is failed
     * and completed here only when the process step is not waiting for commit.
     */
    private void handlePipelineError(DeployContext context, PipelineElement current, Throwable e) {
        TransactionPersistence.remove(context.getTransactionId(), locationConfiguration.getTransactionLogLocation());

        String message = "Unable to start processing deployment package with transactionId: " +
                context.getTransactionId();
        LOG.error(message + ": {}", e.getMessage());
        // The wait and rollback phases return no work step, so this update is skipped for them.
        WorkStepItem item = current.getPhase().getWorkStepItem(context);
        if (item != null) {
            item.fail(false);
            item.setNotificationMessage(new NotificationMessage(e.getMessage(), TransactionState.FAILED));
        }
        runSafeEvent(current.getPhase(), context, SAFE_EVENT.onFailure);
        if (!context.getTransaction().getProcessStep().isWaitForCommit()) {
            context.getTransaction().fail(false);
            context.getTransaction().complete(true);
        }

        handleCompatibleDeploymentNotification(context, message + ", " + e.getMessage(), false);
    }

    /**
     * Scans the work steps in order and stops at the first decisive one; no steps at all gives
     * true. Example, not waiting for commit, steps [completed, failed and completed, untouched]:
     * the result is true at the second step. When waiting for commit, the same steps give false at
     * the third, because failed steps do not end the scan then.
     */
    private boolean checkTransactionCompleted(DeployerTransaction transaction,
                                              DeployPackage.DeployPackageType packageType) {
        boolean transactional = transaction.getProcessStep().isWaitForCommit();
        if (transactional && packageType == DeployPackage.DeployPackageType.ROLLBACK) {
            LOG.debug("Transaction is waiting for commit but got rollback. Considering transaction completed.");
            return true;
        }

        // 1) Normal happy flow, all steps passed, transaction has finished
        // 2) Failed phase occurred which is not wait phase. Transaction was finished and thus is finished
        // 3) A step is neither completed nor failed, e.g. while waiting for commit
        for (WorkStepItem step : transaction.getWorkSteps()) {
            if (!step.isCompleted() && !step.isFailed()) {
                return false;
            } else {
                if (step.isFailed() && step.isCompleted() && !transactional) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Writes a done file with success or failure status to the queue location, only for packages
     * whose processor instructions carry no version.
     */
    private void handleCompatibleDeploymentNotification(DeployContext context, String message, boolean success) {
        // Default notifications
        TransportPackage tpPackage = AbstractDeployStep.getTransportPackage(context);
        // Only send notification if version was null (not provided, so old style)
        if (tpPackage.getProcessorInstructions().getVersion() == null) {
            FileNotificationGenerator notificationGenerator = new FileNotificationGenerator(tpPackage.getTransactionId(),
                    locationConfiguration.getQueueLocation());
            notificationGenerator.done(success ? FileNotificationGenerator.STATUS_SUCCESS : FileNotificationGenerator.STATUS_FAILURE,
                    message);
        }
    }


    /**
     * isRetry is true from the second call on, and canRetry is checked after each failure, so a
     * phase can switch retrying off midway. Trace: attempt 1 fails, 1 > 10 is false, pause,
     * attempt 2; attempt 11 fails, 11 > 10 throws, so there are at most 11 calls. Every Throwable
     * is wrapped in a ProcessingException.
     */
    private DeployContext runMainExecutePhase(DeployContext context, DeployerPhase phase) throws ProcessingException {
        int attempt = FIRST_ATTEMPT;
        boolean retry = true;
        DeployContext currentContext = context;
        while (retry) {
            try {
                currentContext = phase.execute(context, attempt > FIRST_ATTEMPT);
                retry = false;
            } catch (Throwable e) {
                LOG.warn("Phase: {} failure message: {} for transaction: {}", phase, e.getMessage(), context.getTransactionId());
                LOG.debug("Failure in Phase: {} attempt: {} for transaction: {}", phase, attempt, context.getTransactionId());
                if (attempt > MAX_ATTEMPTS || !phase.canRetry()) {
                    LOG.error("Final attempt in Phase: {} failed for transaction: {}", phase, context.getTransactionId());
                    LOG.error("Original stacktrace for transaction: " + context.getTransactionId(), e);
                    throw new ProcessingException("Phase: " + phase.toString() + " failed", e);
                } else {
                    LOG.debug("Retry is supported for phase: {} in transaction: {}", phase, context.getTransactionId());
                    try {
                        Thread.sleep(ATTEMPT_INTERVAL);
                    } catch (InterruptedException ex) {
                        LOG.error("Interrupted during wait for phase retry", ex);
                    }
                }
                attempt++;
            }
        }
        return currentContext;
    }

    /**
     * A null phase is a no-op; any Throwable from the callback is logged without its stack trace
     * and is not rethrown.
     */
    private void runSafeEvent(DeployerPhase phase, DeployContext context, SAFE_EVENT event) {
        try {
            if (phase != null) {
                switch (event) {
                    case onSuccess:
                        phase.onSuccess(context);
                        break;
                    case onFailure:
                        phase.onFailure(context);
                        break;
                }
            }
        } catch (Throwable e) {
            LOG.error("Unable to execute {} event in phase: {} for transaction: {}", event.name(), phase, context.getTransactionId());
        }
    }
}
