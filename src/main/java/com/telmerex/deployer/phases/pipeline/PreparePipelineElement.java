/*
 * Entry step of the deploy pipeline: it runs the prepare phase and then picks the next step from
 * the deploy package, the transaction's step state and the transport package's transaction
 * control. Processing takes priority; otherwise the control value routes to wait, pre-commit or
 * commit, and rollback is the fallback.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;
import com.telmerex.deployer.phases.PreparePhase;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.TransportPackage;

public class PreparePipelineElement extends ConfigurablePipelineElement {

    public PreparePipelineElement(DeployerLocationConfiguration locationConfiguration) {
        super(locationConfiguration);
    }

    @Override
    public DeployerPhase getPhase() {
        return new PreparePhase();
    }

    @Override
    public PipelineElement getNext(DeployContext context) {
        // Checked first, so a package that needs processing goes there even when its control is
        // PREPARE or COMMIT; processing then routes on to pre-commit.
        if (shouldProcess(context.getDeployPackage(), context.getTransaction(), context.getTpPackage())) {
            return new ProcessingPipelineElement(getLocationConfiguration());
        }
        if (context.getTpPackage().getTransactionControl() == TransactionControlType.WAIT) {
            return new WaitPipelineElement();
        }
        if (context.getTpPackage().getTransactionControl() == TransactionControlType.PREPARE) {
            return new PreCommitPipelineElement(getLocationConfiguration());
        }
        if (context.getTpPackage().getTransactionControl() == TransactionControlType.COMMIT) {
            return new CommitPipelineElement(getLocationConfiguration());
        }
        // Reached for ROLLBACK and for any other control value, including null, that none of the
        // checks above match.
        return new RollbackPipelineElement(getLocationConfiguration());
    }

    @Override
    public PipelineElement getFail(DeployContext context) {
        return null;
    }

    /**
     * Example: a transaction-control package whose prepare step is completed and process step not
     * started, with control COMMIT, returns true; once the process step has started it returns
     * false and getNext routes straight to commit.
     */
    private static boolean shouldProcess(DeployPackage deployPackage, DeployerTransaction transaction, TransportPackage tpPackage) {
        // Packages without transaction control are processed unless they have to wait
        // Transaction control packages are processed once after preparation, unless they are rolled back
        if( deployPackage.isTransactionControl() ) {
            if (transaction.getPrepareStep().isCompleted() && !transaction.getProcessStep().isStarted() &&
                    tpPackage.getTransactionControl() != TransactionControlType.ROLLBACK) {
                return true;
            }
        } else {
            if( tpPackage.getTransactionControl() != TransactionControlType.WAIT ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "Deployment Prepare Phase";
    }
}
