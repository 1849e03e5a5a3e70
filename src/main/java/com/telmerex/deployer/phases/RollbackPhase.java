/*
 * Rolls back the storage transaction and deletes the persisted transaction log, then closes the
 * finalize step with false whether or not that succeeded. It has no prepare work, no retries and
 * no work step.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.distribution.WorkStepItem;

import java.io.File;

public class RollbackPhase extends AbstractStorageStep {
    private File transactionLogLocation;

    public RollbackPhase(File transactionLogLocation) {
       this.transactionLogLocation = transactionLogLocation;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public WorkStepItem getWorkStepItem(DeployContext context) {
        // Returning null makes the executor's error handler skip the work-step update.
        return null;
    }

    @Override
    public void prepare(DeployContext context) throws ProcessingException {
    }

    @Override
    public DeployContext execute(DeployContext context, boolean isRetry) throws ProcessingException {
        rollbackTransaction(context.getTransaction().getTransactionId());
        // The log is removed by the transport package's transaction id, while the rollback above
        // uses the deployer transaction's id.
        TransactionPersistence.remove(context.getTpPackage().getTransactionId(), transactionLogLocation);
        return context;
    }

    @Override
    public void onSuccess(DeployContext context) throws ProcessingException {
        context.getTransaction().getFinalizeStep().complete(false);
    }

    @Override
    public void onFailure(DeployContext context) throws ProcessingException {
        context.getTransaction().getFinalizeStep().complete(false);
    }

    @Override
    public String toString() {
        return "Deployment Rollback Phase";
    }
}
