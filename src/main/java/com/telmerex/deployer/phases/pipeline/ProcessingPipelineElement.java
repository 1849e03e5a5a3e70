/*
 * Pipeline step that runs the processing phase against the transaction log location and then hands
 * over to pre-commit, unless the transport package says to wait.
 */
package com.telmerex.deployer.phases.pipeline;

import com.telmerex.deployer.configuration.DeployerLocationConfiguration;
import com.telmerex.deployer.phases.DeployContext;
import com.telmerex.deployer.phases.DeployerPhase;
import com.telmerex.deployer.phases.ProcessingPhase;
import com.telmerex.transport.TransactionControlType;

public class ProcessingPipelineElement extends ConfigurablePipelineElement {

    protected ProcessingPipelineElement(DeployerLocationConfiguration locationConfiguration) {
        super(locationConfiguration);
    }

    @Override
    public DeployerPhase getPhase() {
        return new ProcessingPhase(getLocationConfiguration().getTransactionLogLocation());
    }

    @Override
    public PipelineElement getNext(DeployContext context) {
        // A WAIT control stops the pipeline after processing by returning null; every other value,
        // ROLLBACK included, goes on to pre-commit.
        if( context.getTpPackage().getTransactionControl() != TransactionControlType.WAIT ) {
            return new PreCommitPipelineElement(getLocationConfiguration());
        }
        return null;
    }

    @Override
    public PipelineElement getFail(DeployContext context) {
        return null;
    }

}
