/*
 * Parks a transaction until a commit or rollback arrives. It renames the transport package file,
 * in its own directory, to the file-safe transaction id plus a WAIT suffix, and it flags the
 * process step as waiting for commit. That flag changes how the executor's completeness check and
 * handlePipelineError treat the transaction. There is no work step, no retry and no work in
 * prepare or the events.
 */
package com.telmerex.deployer.phases;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.URIUtils;

import java.io.File;

public class WaitPhase implements DeployerPhase {
    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public WorkStepItem getWorkStepItem(DeployContext context) {
        return null;
    }

    @Override
    public void prepare(DeployContext context) throws ProcessingException {
    }

    @Override
    public DeployContext execute(DeployContext context, boolean isRetry) throws ProcessingException {
        DeployPackage deployPackage = context.getDeployPackage();
        TransportPackage tpPackage = context.getTpPackage();
        DeployerTransaction deployerTransaction = context.getTransaction();

        String waitFileName = URIUtils.createFileSafeName(deployPackage.getTransactionId()) + "." +
                TransactionControlType.WAIT.name();
        // The renamed file stays in the transport package's current directory; only the name
        // changes.
        File waitFile = new File(tpPackage.getLocation().getParentFile(), waitFileName);
        tpPackage.getLocation().renameTo(waitFile);
        // Mark the process step as waiting for commit
        deployerTransaction.getProcessStep().setWaitForCommit(true);

        // Do not finalize the transaction, we wait for the commit or rollback
        return context;
    }

    @Override
    public void onSuccess(DeployContext context) throws ProcessingException {
    }

    @Override
    public void onFailure(DeployContext context) throws ProcessingException {
    }

    @Override
    public String toString() {
        return "Deployment Wait Phase";
    }

}
